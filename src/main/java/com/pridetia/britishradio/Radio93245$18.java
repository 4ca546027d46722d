/*
 * Runnable that removes dialog 3 on its Radio93245 and shows the unable_to_get_track_info string
 * as a long toast, since a duration of 1 is Toast.LENGTH_LONG.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93245$18 implements Runnable {
    final Radio93245 radio;

    Radio93245$18(Radio93245 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
