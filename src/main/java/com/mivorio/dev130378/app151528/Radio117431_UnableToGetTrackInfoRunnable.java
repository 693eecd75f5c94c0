/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained. No track info
 * fields are touched and no info dialog opens.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio117431_UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Radio117431 owner;

    Radio117431_UnableToGetTrackInfoRunnable(Radio117431 radio117431)
    {
        owner = radio117431;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
