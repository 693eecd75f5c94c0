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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
