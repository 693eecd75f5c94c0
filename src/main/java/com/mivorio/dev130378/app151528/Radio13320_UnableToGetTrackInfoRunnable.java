/*
 * Removes the activity's dialog 3, then shows a long toast saying track info is unavailable. It
 * leaves every track info field unchanged and opens no dialog.
 */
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
		// Dialog 3 is closed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
