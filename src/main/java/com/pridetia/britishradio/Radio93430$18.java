/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93430$18
	implements Runnable
{
	final Radio93430 radio;

	Radio93430$18(Radio93430 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
