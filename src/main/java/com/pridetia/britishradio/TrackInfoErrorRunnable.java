/*
 * Removes dialog 3 from the Radio93246 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio93246 radio;
		
	TrackInfoErrorRunnable(Radio93246 radio)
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
			Toast.LENGTH_LONG).show();
	}
}
