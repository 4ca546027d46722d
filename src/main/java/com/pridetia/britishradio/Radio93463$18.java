package com.pridetia.britishradio;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio93463$18 implements Runnable {
    final Radio93463 radio;
    
    Radio93463$18(Radio93463 radio) {
    	this.radio = radio;
    }
    
	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
