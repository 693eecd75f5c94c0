package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio114874_UnableToGetTrackInfoRunnable implements java.lang.Runnable {
	Radio114874_UnableToGetTrackInfoRunnable(Radio114874 radio) {
		this$0 = radio;
	}

	  final Radio114874 this$0;
	 @Override
	 public final void run() {
		// Removes dialog 3 and shows a toast instead of a track info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
