/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93441$18
    implements Runnable {

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

	final Radio93441 radio;

	Radio93441$18(Radio93441 radio) {
		this.radio = radio;
	}
}
