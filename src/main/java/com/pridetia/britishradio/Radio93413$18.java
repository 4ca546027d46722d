/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93413$18 implements Runnable {
	final Radio93413 activity;

	Radio93413$18(Radio93413 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
