package com.pridetia.britishradio;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a toast that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio93395 radio;
	
	TrackInfoErrorRunnable(Radio93395 r) {
		radio = r;
	}

	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
