/*
 * Dismisses dialog 3, then shows a long toast saying track info could not be fetched, leaving
 * every track info field unchanged.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio13322_UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio13322 radio;

    Radio13322_UnableToGetTrackInfoRunnable(Radio13322 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
