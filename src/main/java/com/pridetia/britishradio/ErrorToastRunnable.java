/*
 * Dismisses dialog 3 on the radio activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	
	final Radio93405 radio;
	
	ErrorToastRunnable(Radio93405 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
