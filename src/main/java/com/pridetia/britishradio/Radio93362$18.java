/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with the radio
 * as the context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93362$18 implements Runnable {
    private final Radio93362 radio;

    Radio93362$18(final Radio93362 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
