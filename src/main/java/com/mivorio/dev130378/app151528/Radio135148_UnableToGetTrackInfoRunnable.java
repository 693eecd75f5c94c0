/*
 * Removes dialog 3 from Radio135148 and shows a long toast with unable_to_get_track_info; no track
 * info field is written.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio135148_UnableToGetTrackInfoRunnable
		implements Runnable
{

	final Radio135148 radio;

	Radio135148_UnableToGetTrackInfoRunnable(Radio135148 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
	}
}
