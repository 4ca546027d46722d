/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93352$18 implements Runnable {
	final Radio93352 radio;

	Radio93352$18(Radio93352 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
