package com.pridetia.britishradio;

import android.widget.Toast;

//  Runnable to display an error to the user when the track info information
//  is not available
final class Radio93418$18 implements Runnable {
	Radio93418$18(Radio93418 aRadio) { radio = aRadio; }

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay on screen behind the toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio93418	radio;
}
