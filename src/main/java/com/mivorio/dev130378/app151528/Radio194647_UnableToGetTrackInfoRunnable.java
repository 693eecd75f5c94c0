/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long Toast over the radio
 * activity.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio194647_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio194647 radio;

	Radio194647_UnableToGetTrackInfoRunnable(Radio194647 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
