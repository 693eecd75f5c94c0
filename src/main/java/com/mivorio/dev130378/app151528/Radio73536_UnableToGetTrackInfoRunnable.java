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
		// Closes dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
