package com.mivorio.dev130378.app151528;

import android.widget.Toast;

// Tells the user that the track info could not be read
/*package*/ final class Radio54649_UnableToGetTrackInfoRunnable implements Runnable {
  final Radio54649 owner;

  Radio54649_UnableToGetTrackInfoRunnable(Radio54649 radio54649) {
    this.owner = radio54649;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
