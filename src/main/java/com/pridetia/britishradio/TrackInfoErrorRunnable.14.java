package com.pridetia.britishradio;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Radio93432 outer;
	
	TrackInfoErrorRunnable(Radio93432 activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 before the toast so the user is not left waiting on it.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
