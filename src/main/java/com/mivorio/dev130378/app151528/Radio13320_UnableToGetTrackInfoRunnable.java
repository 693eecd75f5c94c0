package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio13320_UnableToGetTrackInfoRunnable
implements Runnable
{
	final Radio13320 radio;
	
	Radio13320_UnableToGetTrackInfoRunnable(Radio13320 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
