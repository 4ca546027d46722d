/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93370$18 implements Runnable {
    final Radio93370 radio;

	Radio93370$18(Radio93370 radio) {
		this.radio = radio;
	}

	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
