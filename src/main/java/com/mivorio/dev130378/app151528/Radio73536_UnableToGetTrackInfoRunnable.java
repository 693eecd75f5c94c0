/*
 * Removes dialog 3 and shows a long toast in place of the track info dialog. No owner fields are
 * changed.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio73536_UnableToGetTrackInfoRunnable
	implements Runnable
{

	final Radio73536 outer;

	Radio73536_UnableToGetTrackInfoRunnable(Radio73536 radio73536)
	{
		outer = radio73536;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
