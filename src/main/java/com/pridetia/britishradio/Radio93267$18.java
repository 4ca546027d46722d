/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93267$18 implements Runnable 
{
	final Radio93267 radio;

	Radio93267$18(Radio93267 radio) 
	{
		this.radio = radio;
	}

	@Override
	public final void run() 
	{
		// close the loading dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
