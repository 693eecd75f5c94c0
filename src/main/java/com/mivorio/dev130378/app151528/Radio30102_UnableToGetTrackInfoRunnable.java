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
        // Duration 1 equals Toast.LENGTH_LONG; no track info dialog is opened on this path.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
