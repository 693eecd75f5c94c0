package com.mivorio.dev130378.app151528;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class UnableToGetInfoRunnable implements Runnable {
	final Radio4953 radio;

	UnableToGetInfoRunnable(Radio4953 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
