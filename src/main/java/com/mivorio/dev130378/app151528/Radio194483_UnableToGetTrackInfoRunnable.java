/*
 * Removes dialog 3 and shows a long toast when track info cannot be got. The radio's track fields
 * and showingTrackInfo stay unchanged.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio194483_UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Radio194483 radio;


    Radio194483_UnableToGetTrackInfoRunnable(Radio194483 discover)
    {
        radio = discover;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
