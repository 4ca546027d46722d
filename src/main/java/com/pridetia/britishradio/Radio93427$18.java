/*
 * Removes dialog 3 of a Radio93427 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93427$18 implements Runnable {
    final Radio93427 radio;

    Radio93427$18(Radio93427 radio) {
        super();

        this.radio = radio;

    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
