/*
 * Failure path for track info that closes dialog 3 and shows a long toast, leaving the track info
 * fields untouched.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio114874_UnableToGetTrackInfoRunnable implements java.lang.Runnable {
	Radio114874_UnableToGetTrackInfoRunnable(Radio114874 radio) {
		owner = radio;
	}

	  final Radio114874 owner;
	 @Override
	 public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
