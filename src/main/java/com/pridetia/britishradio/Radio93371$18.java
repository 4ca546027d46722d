/*
 * Removes dialog 3, ends the track info loading state and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93371$18 implements Runnable {
	final Radio93371 radio;

	Radio93371$18(final Radio93371 newRadio) {
		radio = newRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissTrackInfoLoading();
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
