/*
 * Removes dialog 3 from Radio136564 and shows a long unable_to_get_track_info toast, leaving every
 * track info field as it was.
 */
package com.mivorio.dev130378.app151528;

import android.widget.Toast;

final class Radio136564_UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Radio136564 outer;

  Radio136564_UnableToGetTrackInfoRunnable(Radio136564 paramRadio136564)
  {
    this.outer = paramRadio136564;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
