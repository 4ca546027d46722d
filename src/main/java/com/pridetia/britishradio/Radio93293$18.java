/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * Radio93293 instance as the context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93293$18 implements Runnable {
    final Radio93293 radio;

    Radio93293$18(Radio93293 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);

        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
