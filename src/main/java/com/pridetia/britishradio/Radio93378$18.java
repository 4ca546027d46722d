/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; the duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93378$18 implements Runnable {

    Radio93378$18(Radio93378 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    final Radio93378 radio;
}
