/*
 * Closes dialog 3, then shows a long toast with the activity as context, leaving dialog 2 and the
 * track info fields alone.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio136565_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio136565 owner;

    Radio136565_UnableToGetTrackInfoRunnable(Radio136565 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
