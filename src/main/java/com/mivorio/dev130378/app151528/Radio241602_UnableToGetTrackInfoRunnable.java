/*
 * Closes dialog 3 of the given Radio241602 and shows a long toast saying track info is
 * unavailable, leaving every track info field unchanged.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio241602_UnableToGetTrackInfoRunnable
    implements Runnable
{

    /**
     * This closes dialog 3, then shows a long toast.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio241602 radio;

    Radio241602_UnableToGetTrackInfoRunnable(Radio241602 radio1)
    {
        radio = radio1;
    }
}
