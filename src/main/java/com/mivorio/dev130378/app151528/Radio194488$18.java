package com.mivorio.dev130378.app151528;

import android.widget.Toast;

/**
 * Removes dialog 3 and only shows a toast. No track info dialog opens.
 */
final class TrackInfoToastRunnable implements Runnable {

        private final Radio194488 radio;

		TrackInfoToastRunnable(Radio194488 radio)
		{
		    this.radio = radio;
		}


        @Override
        public final void run() {
        	radio.removeDialog(3);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
