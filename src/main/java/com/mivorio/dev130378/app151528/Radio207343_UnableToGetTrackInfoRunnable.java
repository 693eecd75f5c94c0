/*
 * Closes dialog 3 on the owning Radio207343 and shows a long toast saying track info could not be
 * fetched; no track-info fields change.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio207343_UnableToGetTrackInfoRunnable
	implements Runnable
{
	final Radio207343 outer;
    
    Radio207343_UnableToGetTrackInfoRunnable(Radio207343 paramRadio207343)
    {
	    this.outer = paramRadio207343;
    }
    
    @Override
    public final void run() {
    	Radio207343	radio = this.outer;
    	radio.removeDialog(3);
    	Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
