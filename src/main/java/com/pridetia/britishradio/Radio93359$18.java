/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93359$18 implements Runnable {
    final Radio93359 radio;

    Radio93359$18(Radio93359 radio93359) {
        radio = radio93359;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
