/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93444$18 implements Runnable
{
  final Radio93444 this$0;

  Radio93444$18(Radio93444 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
