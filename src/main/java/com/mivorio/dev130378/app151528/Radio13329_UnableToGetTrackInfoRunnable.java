/*
 * Closes dialog 3 and shows a long toast that track info is unavailable, without touching any
 * track info field.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

 final class Radio13329_UnableToGetTrackInfoRunnable
   implements Runnable
 {
   final Radio13329 radio;

   Radio13329_UnableToGetTrackInfoRunnable(Radio13329 radio) {
		this.radio = radio;
	}

   @Override
   public final void run()
   {
     this.radio.removeDialog(3);
     Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
 }
