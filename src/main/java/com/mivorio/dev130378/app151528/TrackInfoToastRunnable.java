package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class TrackInfoToastRunnable
implements Runnable {
    final Radio136562 owner;

    TrackInfoToastRunnable(Radio136562 radio136562) {
        this.owner = radio136562;
    }

    /**
     * No track-info fields on owner change and dialog 2 is not shown. Only a toast appears.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
