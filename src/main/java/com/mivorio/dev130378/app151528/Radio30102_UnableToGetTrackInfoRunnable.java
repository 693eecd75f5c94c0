/*
 * Closes Radio30102's dialog 3 and shows a long toast that track info could not be got, leaving
 * every track info field as it was.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio30102_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio30102 outer;

    Radio30102_UnableToGetTrackInfoRunnable(Radio30102 radio30102) {
        this.outer = radio30102;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // No track info dialog is opened on this path.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
