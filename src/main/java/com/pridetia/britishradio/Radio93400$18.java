/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93400$18 implements Runnable {
    final Radio93400 radio;
    
    Radio93400$18(final Radio93400 radio) {
        this.radio = radio;
    }
    
    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
