/*
 * Removes dialog 3 on the radio activity and shows a long toast with the unable-to-get-track-info
 * string resource.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    UnableToGetTrackInfoRunnable(Radio107141 radio) {
        this.radio = radio;
    }

    final Radio107141 radio;
}
