/*
 * Closes dialog 3 and shows a long toast saying the track info is unavailable. None of the owner's
 * track info fields change.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio71107_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio71107 owner;

    Radio71107_UnableToGetTrackInfoRunnable(Radio71107 radio71107) {
        this.owner = radio71107;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
