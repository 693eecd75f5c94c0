/*
 * Removes dialog 3 from its Radio71106 owner and shows the unable_to_get_track_info string in a
 * long toast; no track-info state is touched.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio71106_UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio71106 owner;

    Radio71106_UnableToGetTrackInfoRunnable(Radio71106 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
