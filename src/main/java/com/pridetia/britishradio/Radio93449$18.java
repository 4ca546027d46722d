/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93449$18 implements Runnable {
	final Radio93449 radio;
	
	Radio93449$18(Radio93449 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
