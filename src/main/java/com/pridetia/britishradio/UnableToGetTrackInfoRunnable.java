/*
 * Closes dialog 3 on the radio screen and shows a long toast saying the track info could not be
 * obtained.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio93358 radio;
	
	UnableToGetTrackInfoRunnable(Radio93358 radio) {
		this.radio = radio; 
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
