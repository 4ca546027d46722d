/*
 * Runnable that closes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93239$18 implements java.lang.Runnable
{
  final Radio93239 radio;

  Radio93239$18(Radio93239 activity)
  {
    radio = activity;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
