/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93388$18 implements Runnable {
    final Radio93388 radio;

    Radio93388$18(Radio93388 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
