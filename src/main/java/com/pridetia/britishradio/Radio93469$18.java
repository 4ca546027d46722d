/*
 * Closes dialog 3 on Radio93469 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93469$18 implements Runnable {
  
    final Radio93469 this$0;
  
    Radio93469$18(Radio93469 radio93469) {
      this$0 = radio93469;
    }
  
    @Override
    public final void run() {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
