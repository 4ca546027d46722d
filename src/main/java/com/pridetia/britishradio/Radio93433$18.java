/*
 * Runnable that closes dialog 3 and the spinner, then shows a long toast saying track info could
 * not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93433$18 implements Runnable {
	final Radio93433 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.closeSpinner();
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio93433$18(final Radio93433 radio) {
		this.radio = radio;
	}

}
