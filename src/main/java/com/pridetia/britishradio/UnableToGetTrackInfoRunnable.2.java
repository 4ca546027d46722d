/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying that the track
 * info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
	implements Runnable
{
	UnableToGetTrackInfoRunnable(Radio93448 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Radio93448 radio;
}
