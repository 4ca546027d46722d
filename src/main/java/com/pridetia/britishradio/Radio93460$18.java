/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the radio
 * as context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93460$18 implements Runnable
{
	final Radio93460 radio;

	Radio93460$18(Radio93460 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
