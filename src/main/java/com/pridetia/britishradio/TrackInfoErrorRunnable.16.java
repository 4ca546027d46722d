/*
 * Closes the loading track info dialog (3) and shows a long toast saying track info could not be
 * obtained.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio93447 radio;
    
    TrackInfoErrorRunnable(Radio93447 radio)
    {
    	this.radio = radio;
    }

	@Override
    public final void run()
    {
    	// dialog 3: loading track info
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, 
    		Toast.LENGTH_LONG).show();
    }
}
