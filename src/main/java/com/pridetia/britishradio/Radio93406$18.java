/*
 * Removes dialog 3 and shows R.string.unable_to_get_track_info as a toast of duration 1, which
 * Toast treats as long.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93406$18 implements Runnable {
	final Radio93406 radio;

	Radio93406$18(Radio93406 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
