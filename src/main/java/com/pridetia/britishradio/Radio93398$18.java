/*
 * Runnable that removes dialog 3 on the owning activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93398$18 implements Runnable {
	final Radio93398 this$0;

	Radio93398$18(Radio93398 radio93398) {
		this.this$0 = radio93398;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
