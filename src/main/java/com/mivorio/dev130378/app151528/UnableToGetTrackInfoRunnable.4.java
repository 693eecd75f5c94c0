package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Radio241603 owner;

    UnableToGetTrackInfoRunnable(Radio241603 owner) {
        this.owner = owner;
    }

    /**
     * Closes dialog 3 and shows a toast; no track info fields are changed.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
