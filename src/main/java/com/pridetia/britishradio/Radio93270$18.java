/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a Toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93270$18
  implements Runnable
{
  final Radio93270 radio;
  
  Radio93270$18(Radio93270 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
