/*
 * Closes dialog 3 on the Radio93480 activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93480ErrorRunnable  implements Runnable {
	final Radio93480 radio;

	Radio93480ErrorRunnable(Radio93480 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
