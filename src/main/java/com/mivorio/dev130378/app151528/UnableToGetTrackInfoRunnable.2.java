package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio13321 owner;

	UnableToGetTrackInfoRunnable(Radio13321 owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
