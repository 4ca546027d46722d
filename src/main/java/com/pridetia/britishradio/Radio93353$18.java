/*
 * Closes dialog 3 and the progress dialog, then tells the user with a long toast that track info
 * could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93353$18 implements Runnable {
	final Radio93353 radio;
	
	Radio93353$18(Radio93353 paramRadio) {
		radio = paramRadio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelProgressDialog();
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
