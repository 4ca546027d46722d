package com.pridetia.britishradio;

import android.widget.Toast;

// Closes dialog 3 and reports that no track info could be obtained
final class Radio93477$18 implements Runnable {
	final Radio93477 activity;

	Radio93477$18(Radio93477 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Dialog 3 is closed before the message so the toast is not left behind it.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
