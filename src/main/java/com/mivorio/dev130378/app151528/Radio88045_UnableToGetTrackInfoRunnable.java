/*
 * Ends a track info request that produced nothing: it removes dialog 3 and shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio88045_UnableToGetTrackInfoRunnable
    implements Runnable
{

    Radio88045_UnableToGetTrackInfoRunnable(Radio88045 radio88045)
    {
        radio = radio88045;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio88045 radio;
}
