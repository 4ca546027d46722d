/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93472$18 implements Runnable {
	Radio93472$18(Radio93472 owner) {
		radio = owner;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Radio93472 radio;
}
