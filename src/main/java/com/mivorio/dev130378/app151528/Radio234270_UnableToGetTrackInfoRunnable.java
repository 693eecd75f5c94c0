/*
 * Closes dialog 3 on Radio234270 and shows a long toast that track info is unavailable, leaving
 * all fields untouched.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio234270_UnableToGetTrackInfoRunnable implements Runnable {

	final Radio234270 radio;

	Radio234270_UnableToGetTrackInfoRunnable(Radio234270 r) { radio = r; }
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
