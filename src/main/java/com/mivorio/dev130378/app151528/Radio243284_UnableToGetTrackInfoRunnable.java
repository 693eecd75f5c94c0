/*
 * Closes dialog 3 on Radio243284 and shows a long toast that track info could not be fetched; no
 * fields change.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

	final class Radio243284_UnableToGetTrackInfoRunnable implements Runnable {
		private final Radio243284 radio;
		Radio243284_UnableToGetTrackInfoRunnable(Radio243284 radio) {
			this.radio = radio;
		}
		@Override
		public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
