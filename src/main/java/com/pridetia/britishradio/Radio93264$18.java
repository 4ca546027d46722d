/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93264$18
	implements
		Runnable
{
	final Radio93264 radio;
	
	Radio93264$18( Radio93264 player )
	{
		radio = player;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			1).show();
	}
}
