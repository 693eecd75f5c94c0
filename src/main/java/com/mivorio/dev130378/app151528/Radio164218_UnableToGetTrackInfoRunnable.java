/*
 * Removes dialog 3 from Radio164218 and shows a long unable_to_get_track_info toast; no track info
 * field changes.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio164218_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio164218 radio;

	Radio164218_UnableToGetTrackInfoRunnable(final Radio164218 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}
}
