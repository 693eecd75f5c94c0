package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio5572_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio5572 owner;

	Radio5572_UnableToGetTrackInfoRunnable(Radio5572 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Dialog 3 is removed first so it does not stay on screen behind the toast.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
