/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93397$18
  implements Runnable
{
  private final Radio93397 radio;

  Radio93397$18(Radio93397 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
