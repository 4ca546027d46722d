/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93375$18 implements Runnable {
	final Radio93375 radio;

	
	Radio93375$18(Radio93375 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
   		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();			

	}
}
