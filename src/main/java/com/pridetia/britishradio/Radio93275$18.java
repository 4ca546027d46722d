/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93275$18 implements Runnable {

	final Radio93275 radio;

	Radio93275$18(Radio93275 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}

}
