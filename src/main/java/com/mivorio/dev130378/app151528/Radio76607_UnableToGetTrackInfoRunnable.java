/*
 * Radio76607.startTrackInfo posts this through the page's handler when it gets no item. It closes
 * the progress dialog and reports in a toast that no track info came.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio76607_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio76607 owner;

	Radio76607_UnableToGetTrackInfoRunnable(Radio76607 page) {
		this.owner = page;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
