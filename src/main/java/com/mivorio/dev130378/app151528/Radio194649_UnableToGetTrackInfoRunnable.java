/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info message in a long Toast.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio194649_UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio194649 owner;

	Radio194649_UnableToGetTrackInfoRunnable(Radio194649 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
