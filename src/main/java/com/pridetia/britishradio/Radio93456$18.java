/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the radio.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93456$18 implements Runnable {
	
	final Radio93456 radio;	
	
	Radio93456$18(Radio93456 parm1) {
		super();		
		radio = parm1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


}
