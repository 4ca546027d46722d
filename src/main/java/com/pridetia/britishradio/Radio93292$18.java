/*
 * Removes dialog 3 and tells the user, with a long toast, that track info is unavailable.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93292$18
  implements Runnable
{
  final Radio93292 radio;

  Radio93292$18(Radio93292 radio)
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
