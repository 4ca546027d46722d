/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) with the
 * unable_to_get_track_info message.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93429$18
	implements Runnable
{
	final Radio93429 radio;

	Radio93429$18(final Radio93429 this$0) {
		super();
		this.radio = this$0;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
