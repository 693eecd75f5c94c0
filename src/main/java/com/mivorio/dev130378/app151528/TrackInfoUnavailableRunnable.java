/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Radio194477 outer;

    TrackInfoUnavailableRunnable(Radio194477 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        Radio194477 radio = this.outer;
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
