/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93369$18
	implements Runnable {

	final Radio93369 this$0;

	Radio93369$18(Radio93369 radio93369) {
		
		this$0 = radio93369;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
