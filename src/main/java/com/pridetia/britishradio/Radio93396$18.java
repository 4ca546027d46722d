/*
 * Runnable that removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93396$18
  implements Runnable
{
  final Radio93396 radio;

  Radio93396$18(Radio93396 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
