/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93393$18
	implements Runnable
{

	final com.pridetia.britishradio.Radio93393 radio;
	Radio93393$18(com.pridetia.britishradio.Radio93393 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, com.pridetia.britishradio.R.string.unable_to_get_track_info, 1).show();
	}
}
