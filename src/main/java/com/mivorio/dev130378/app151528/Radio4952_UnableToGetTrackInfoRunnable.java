/*
 * Run through Radio4952's handler when startTrackInfo gets a null item: drops dialog 3 and shows a
 * long unable_to_get_track_info toast.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio4952_UnableToGetTrackInfoRunnable
        implements Runnable
{
    final Radio4952 owner;

    Radio4952_UnableToGetTrackInfoRunnable(Radio4952 owner)
    {
        this.owner = owner;
    }
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
