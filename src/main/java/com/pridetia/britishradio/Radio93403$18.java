/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93403$18 implements Runnable {

  final Radio93403 radio;

  Radio93403$18(Radio93403 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);

    Toast.makeText(radio,
        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
