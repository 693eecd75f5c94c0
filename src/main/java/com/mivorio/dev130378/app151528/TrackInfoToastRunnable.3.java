package com.mivorio.dev130378.app151528;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved
 *
 */
final class TrackInfoToastRunnable implements Runnable {
    final Radio234268 owner;

    TrackInfoToastRunnable(Radio234268 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and only a toast appears. No track info dialog is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
