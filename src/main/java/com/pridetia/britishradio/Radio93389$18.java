/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using
 * Radio93389 as the Context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93389$18 implements Runnable {
	final Radio93389 radio;

	Radio93389$18(Radio93389 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
