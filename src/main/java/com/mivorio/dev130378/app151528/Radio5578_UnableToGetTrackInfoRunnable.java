/*
 * Removes dialog 3 from its Radio5578 owner and shows the unable_to_get_track_info string as a
 * long toast; no track-info field changes.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio5578_UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Radio5578 owner;

  Radio5578_UnableToGetTrackInfoRunnable(Radio5578 paramRadio5578)
  {
    this.owner = paramRadio5578;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
