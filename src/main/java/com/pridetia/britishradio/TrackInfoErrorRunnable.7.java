/*
 * Closes the progress dialog, cancels pending progress and shows a long toast saying track info
 * could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio93382 radio;

	TrackInfoErrorRunnable(final Radio93382 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoProgress();
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
