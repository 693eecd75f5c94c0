/*
 * Closes Radio4950's dialog 3 and shows a long toast, with radio as context, that track info is
 * unavailable; no fields change.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio4950_UnableToGetTrackInfoRunnable
	implements Runnable {

final Radio4950 radio;

Radio4950_UnableToGetTrackInfoRunnable (Radio4950 activity)
{
	radio = activity;
}

@Override
public final void run() {
	radio.removeDialog(3);
	// Dialog 3 is removed first.
	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
