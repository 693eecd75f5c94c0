package com.mivorio.dev130378.app151528;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of the track-info dialog.
 */
final class Radio194486_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio194486 this_;

    Radio194486_UnableToGetTrackInfoRunnable(Radio194486 this_) {
        this.this_ = this_;
    }

    @Override
    public final void run() {
        this.this_.removeDialog(3);
        Toast.makeText(this.this_, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
