/*
 * Removes dialog 3 from the owner and tells the user, in a long Toast, that track info could not
 * be obtained.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio191907_UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio191907 owner;

    Radio191907_UnableToGetTrackInfoRunnable(Radio191907 radio191907)
    {
        owner = radio191907;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
