/*
 * Runnable that ends a failed track info lookup: it closes dialog 3, hides the spinner and shows a
 * long toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93249$18 implements Runnable {
	Radio93249$18(Radio93249 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.hideProgressSpinner();
		this.radio.doneLoadingTrackInfo();
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
	final Radio93249 radio;
}
