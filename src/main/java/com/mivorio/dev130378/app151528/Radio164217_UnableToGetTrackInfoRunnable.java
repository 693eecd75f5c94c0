/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable. The owner's track
 * fields stay as they were.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio164217_UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Radio164217 owner;

    Radio164217_UnableToGetTrackInfoRunnable(Radio164217 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
