/*
 * Radio136563.startTrackInfo posts this when it gets no item: it closes dialog 3 and shows a long
 * toast instead of opening dialog 2.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio136563_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio136563 radio;

    Radio136563_UnableToGetTrackInfoRunnable(final Radio136563 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
