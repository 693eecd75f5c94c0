/*
 * Removes dialog 3 from Radio165444 and shows a long toast with unable_to_get_track_info; it holds
 * no item and writes no track info fields.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio165444_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio165444 radio;

	Radio165444_UnableToGetTrackInfoRunnable(final Radio165444 radio2) {
		this.radio = radio2;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
