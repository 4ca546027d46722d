/*
 * When track info cannot be fetched, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

		final Radio93368 radio;
		
		TrackInfoErrorRunnable(Radio93368 radio) {
			super();
			this.radio = radio;
		}

		public final void run() {
			radio.removeDialog(3);

			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
}
