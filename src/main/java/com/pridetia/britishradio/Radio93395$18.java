/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93395$18 implements Runnable {
    final Radio93395 radio;

    Radio93395$18(Radio93395 r) {
        radio = r;
    }

    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
