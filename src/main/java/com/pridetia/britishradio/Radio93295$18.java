/*
 * Closes dialog 3, stops the animation and shows a long toast saying track info could not be
 * fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93295$18 implements Runnable {

    final Radio93295 radio;
	
    Radio93295$18(Radio93295 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopAnimation();
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
