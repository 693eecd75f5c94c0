package com.mivorio.dev130378.app151528;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure in a toast.
 */
final class Radio84298_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio84298 radio;

    Radio84298_UnableToGetTrackInfoRunnable(Radio84298 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
