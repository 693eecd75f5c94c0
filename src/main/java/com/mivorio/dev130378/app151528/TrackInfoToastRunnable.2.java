package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class TrackInfoToastRunnable
implements Runnable
{
	private final Radio149863 radio;

	TrackInfoToastRunnable(Radio149863 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		// Only dialog 3 is removed. The track info fields stay as they were.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
