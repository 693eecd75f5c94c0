/*
 * Failure path for track info that closes dialog 3 and shows a long toast instead of dialog 2,
 * changing no track info fields.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio125053_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio125053 radio;
    
    Radio125053_UnableToGetTrackInfoRunnable(Radio125053 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
