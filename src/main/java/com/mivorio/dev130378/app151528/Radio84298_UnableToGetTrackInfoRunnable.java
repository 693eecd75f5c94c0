/*
 * Radio84298.startTrackInfo posts this through the page's handler when it is given no item, so no
 * stream or tag task is started.
 */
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
        // Activity.removeDialog also drops the dialog it removes, so the next request builds a new
        // one through onCreateDialog.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
