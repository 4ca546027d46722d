/*
 * Passes the result of a track-info lookup for one audio item on to Radio93442, and keeps some
 * status messages as the radio's track-info error.
 */
package com.pridetia.britishradio;

final class Radio93442$15 implements TrackInfoLoader.ResultListener {
	final Radio93442 radio;
	final AudioItem item;

	Radio93442$15(Radio93442 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Radio93442.access$3100(this.radio, this.item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		switch (code) {
		// Case -3 falls through into -1, so both codes store the message in trackInfoError; every
		// other code is ignored.
		case -3:
		case -1:
			this.radio.trackInfoError = message;
		default:
			return;
		}
	}
}
