package com.mivorio.dev130378.app151528;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message when no track info can be shown.
 */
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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
