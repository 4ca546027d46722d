/*
 * Runnable that removes dialog 3, hides the track-info progress, then reports the failed lookup in
 * a toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93451$18 implements Runnable{
	@Override
	public final void run(){
		radio.removeDialog(3);
		radio.hideTrackInfoProgress();
	    // Duration 1 is Toast.LENGTH_LONG.
	    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	 }
	    
	Radio93451$18(Radio93451 radio93447){
	    super();
	    radio = radio93447;
	}

	final Radio93451 radio;
}
