package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio71107_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio71107 this$0;

    Radio71107_UnableToGetTrackInfoRunnable(Radio71107 radio71107) {
        this.this$0 = radio71107;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
