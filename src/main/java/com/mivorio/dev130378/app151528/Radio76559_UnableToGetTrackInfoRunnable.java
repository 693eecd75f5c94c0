/*
 * Removes progress dialog 3 and shows a long toast saying the track info could not be fetched, on
 * the Radio76559 page it holds.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio76559_UnableToGetTrackInfoRunnable implements Runnable {
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	final Radio76559 radio;

	Radio76559_UnableToGetTrackInfoRunnable(Radio76559 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
