/*
 * Removes dialog 3 from the owning Radio93471 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
	TrackInfoErrorRunnable(final Radio93471 owner) {
		radio = owner;
	}

	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Radio93471 radio;
}
