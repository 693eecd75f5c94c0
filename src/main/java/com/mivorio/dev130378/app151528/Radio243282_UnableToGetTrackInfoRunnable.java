/*
 * Posted through handler by Radio243282.startTrackInfo when its item is null: closes dialog 3 and
 * shows a long toast that track info is unavailable.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio243282_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio243282 owner;

    Radio243282_UnableToGetTrackInfoRunnable(final Radio243282 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
