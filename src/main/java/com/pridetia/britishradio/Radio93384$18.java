/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93384$18 implements Runnable {

	final Radio93384 radio;

	Radio93384$18(final Radio93384 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
