/*
 * Failure path for track info: it closes dialog 3 and shows a long toast in place of dialog 2,
 * changing no track info fields.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio112556_UnableToGetTrackInfoRunnable implements Runnable {
	
	Radio112556_UnableToGetTrackInfoRunnable(Radio112556 myRadio112556) {
		owner = myRadio112556;
	}
	
	final Radio112556 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
