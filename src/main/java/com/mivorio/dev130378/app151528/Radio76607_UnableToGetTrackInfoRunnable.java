package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio76607_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio76607 this$0;

	Radio76607_UnableToGetTrackInfoRunnable(Radio76607 page) {
		this.this$0 = page;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast. The 1 is Toast.LENGTH_LONG.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
