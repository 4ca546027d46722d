/*
 * Forwards each lookup result for its item to radio.showTrackInfo; on error it can store the
 * received text in lastBadHtml.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	final Radio93401 radio;
	final AudioItem item;
	
	TrackInfoResultListener(Radio93401 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String badHtml, int remaining) {
		// Only the -3 and -1 codes keep the received text
		if ((-3 != remaining) && (-1 != remaining))
			return;
		radio.lastBadHtml = badHtml;
	}
}
