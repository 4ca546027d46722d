/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93354$18 implements Runnable {
    final Radio93354 radio;

    Radio93354$18(final Radio93354 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
