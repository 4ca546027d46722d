/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93404$18
	implements Runnable
{
    final Radio93404 radio;

	Radio93404$18(Radio93404 radio1)
    {
        super();
        radio = radio1;
    }

	@Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
