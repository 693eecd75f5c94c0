/*
 * Radio89957.startTrackInfo posts this when dialog 3 opens with no pending item. It removes the
 * progress dialog and reports the failure in a long toast.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio89957_UnableToGetTrackInfoRunnable implements Runnable
{
  private final Radio89957 radio;
  
  Radio89957_UnableToGetTrackInfoRunnable(Radio89957 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
