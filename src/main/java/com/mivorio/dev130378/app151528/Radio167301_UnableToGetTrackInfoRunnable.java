/*
 * Removes dialog 3 from the radio activity and shows the unable_to_get_track_info message to the
 * user as a long Toast.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio167301_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio167301 radio;

    Radio167301_UnableToGetTrackInfoRunnable(final Radio167301 anEnclosingInstance) {
        radio = anEnclosingInstance;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
