/*
 * Ends a track info request for Radio89956 that produced no info. Dialog 3 is removed and a long
 * toast reports that track info could not be had.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio89956_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio89956 radio;

    Radio89956_UnableToGetTrackInfoRunnable(Radio89956 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
