/*
 * Closes dialog 3 and tells the user in a toast that track information could not be retrieved.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93461$18 implements Runnable {
  final Radio93461 activity;

  Radio93461$18(Radio93461 activity) {
     this.activity = activity;
  }

  @Override
  public final void run() {
     this.activity.removeDialog(3);
     Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
