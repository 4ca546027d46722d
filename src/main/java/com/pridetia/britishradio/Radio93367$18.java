/*
 * Removes dialog 3 on Radio93367 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93367$18 implements Runnable {
	final Radio93367 radio;
	
	Radio93367$18(Radio93367 radio) {
		this.radio = radio;
    }
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
