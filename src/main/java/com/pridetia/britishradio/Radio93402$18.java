/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast on the owner.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93402$18
    implements Runnable {
    final Radio93402 radio;

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio93402$18(Radio93402 radio1) {
        radio = radio1;
    }
}
