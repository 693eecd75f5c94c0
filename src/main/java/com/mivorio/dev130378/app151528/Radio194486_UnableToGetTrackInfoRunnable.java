/*
 * Posted by startTrackInfo when the item is null: it removes dialog 3 and shows the
 * unable_to_get_track_info message in a long Toast.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio194486_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio194486 owner;

    Radio194486_UnableToGetTrackInfoRunnable(Radio194486 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
