/*
 * Runnable that closes dialog 3 on radio and shows a long toast with unable_to_get_track_info,
 * using radio as the Context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93244$18 implements Runnable {

    final Radio93244 radio;

    Radio93244$18(final Radio93244 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
