/*
 * Removes dialog 3 from Radio67975 and shows a long unable_to_get_track_info toast, leaving the
 * track-info fields as they were.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio67975_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio67975 radio;

    Radio67975_UnableToGetTrackInfoRunnable(Radio67975 radio67975) {
        radio = radio67975;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
