/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93363$18
  implements Runnable
{
  final Radio93363 radio;

  Radio93363$18(Radio93363 radio)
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
