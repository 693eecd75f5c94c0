/*
 * Removes the owner's dialog 3 and shows R.string.unable_to_get_track_info as a long toast; no
 * track-info fields change.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio194648_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio194648 owner;
	
	Radio194648_UnableToGetTrackInfoRunnable(Radio194648 A) {
		this.owner = A;
    }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
