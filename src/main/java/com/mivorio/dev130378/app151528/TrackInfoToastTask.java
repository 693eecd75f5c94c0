/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable
{
	final Radio113817 owner;
	
	TrackInfoToastTask( Radio113817 ownerArg )
	{
		owner = ownerArg;
	}
	
	@Override
    public final void run()
    {
		// Dialog 3 is the streaming track info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
    }
}
