/*
 * Runnable that removes dialog 3 from the owning Radio93420 and shows a long toast saying track
 * info is unavailable.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

  final class Radio93420$18
  implements Runnable
{
  final Radio93420 this$0;

  Radio93420$18(Radio93420 radio) {
    this$0 = radio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
