package com.mivorio.dev130378.app151528;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Radio71106_UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio71106 this$0;

    Radio71106_UnableToGetTrackInfoRunnable(Radio71106 this$0)
    {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
