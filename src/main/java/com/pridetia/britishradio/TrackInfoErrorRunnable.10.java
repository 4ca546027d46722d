/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pridetia.britishradio;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio93401 radio;

	TrackInfoErrorRunnable(Radio93401 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		android.widget.Toast.makeText(radio,
			R.string.unable_to_get_track_info,
			android.widget.Toast.LENGTH_LONG).show();
	}
}
