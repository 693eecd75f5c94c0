package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio243282_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio243282 this$0;

    Radio243282_UnableToGetTrackInfoRunnable(final Radio243282 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
