/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93399$18 implements Runnable {

  final Radio93399 radio;

  Radio93399$18(Radio93399 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
};
