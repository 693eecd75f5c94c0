package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio194487 radio;

	UnableToGetTrackInfoRunnable(Radio194487 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); // track info progress dialog
		
		// Only the progress dialog is dismissed and a toast shown; no track info dialog opens.
		Toast.makeText(radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
