/*
 * Removes dialog 3 and shows a long-duration toast saying track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93414TrackInfoErrorRunnable implements Runnable
{
	final Radio93414 radio;
	Radio93414TrackInfoErrorRunnable(Radio93414 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
