/*
 * Removes the owner's dialog 3, then shows R.string.unable_to_get_track_info as a long toast,
 * leaving every track-info field as it was.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

/**
 * Shows a failure message in place of track info.
 */
final class Radio20440_UnableToGetTrackInfoRunnable
    implements Runnable
{

    Radio20440_UnableToGetTrackInfoRunnable(Radio20440 radio20440)
    {
        owner = radio20440;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The owner serves as the toast's context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio20440 owner;
}
