/*
 * Failure path for track info: it closes dialog 3 and shows a long toast, with no track info
 * fields changed and no dialog 2.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio117429_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio117429 radio;

    Radio117429_UnableToGetTrackInfoRunnable(Radio117429 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
