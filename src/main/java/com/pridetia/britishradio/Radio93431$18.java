/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be retrieved.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93431$18 implements Runnable {
	
	final Radio93431 radio;
	
	Radio93431$18(final Radio93431 pbc) {
		radio = pbc;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
