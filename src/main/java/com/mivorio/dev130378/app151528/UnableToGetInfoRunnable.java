package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio194646 owner;

    UnableToGetInfoRunnable(Radio194646 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Owner doubles as the toast's context, so it must still be valid when this runs.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
