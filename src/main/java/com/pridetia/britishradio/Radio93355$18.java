/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93355$18 implements Runnable
{
	final Radio93355 radio;
	
	Radio93355$18(final Radio93355 r93355)
	{
		this.radio = r93355;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
