/*
 * Removes dialog 3 on the given Radio93256 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(Radio93256 radio) {
		super();
		this.radio = radio;
	}

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio93256 radio; 
};
