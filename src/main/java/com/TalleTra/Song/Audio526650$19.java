package com.TalleTra.Song;

import android.widget.Toast;

final class Audio526650$19
  implements Runnable
{
  final Audio526650 activity;

  Audio526650$19(Audio526650 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3, then shows the message. Duration 1 is Toast.LENGTH_LONG.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
