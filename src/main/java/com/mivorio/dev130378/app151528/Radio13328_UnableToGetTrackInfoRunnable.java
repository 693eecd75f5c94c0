/*
 * Failure path for track info that closes dialog 3 and shows a long toast in place of dialog 2,
 * with no track info fields changed.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio13328_UnableToGetTrackInfoRunnable implements Runnable {

    final /* synthetic */ Radio13328 radio;
    
    Radio13328_UnableToGetTrackInfoRunnable(final Radio13328 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run(){
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
