/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be obtained.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93379$18 implements Runnable {
	final Radio93379 radio;

	Radio93379$18(final Radio93379 param1) {
		this.radio = param1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
