package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio136565_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio136565 this$0;

    Radio136565_UnableToGetTrackInfoRunnable(Radio136565 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
