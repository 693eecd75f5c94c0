package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Radio243283 owner;

	UnableToGetTrackInfoRunnable(final Radio243283 owner) {
		this.owner = owner;
	}

	/**
	 * Only removes dialog 3 and shows a toast; track info state is left unchanged.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
