/*
 * When run, removes the owner's dialog with id 3 and then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Radio71108 owner;

    ErrorToastRunnable(Radio71108 owner) {
        this.owner = owner;
    }

    @Override public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
