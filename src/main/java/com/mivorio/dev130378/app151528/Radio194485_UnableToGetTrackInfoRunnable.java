/*
 * Removes dialog 3 from the radio and shows the unable_to_get_track_info string in a long Toast.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio194485_UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Radio194485 radio;

  Radio194485_UnableToGetTrackInfoRunnable(Radio194485 radio)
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
