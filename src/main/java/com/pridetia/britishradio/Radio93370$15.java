/*
 * Passes a track-info lookup result for one captured audio item to Radio93370, keeping the
 * returned HTML for some error codes.
 */
package com.pridetia.britishradio;

final class Radio93370$15 implements TrackInfoLoader.ResultListener {
    final Radio93370 radio;
	final AudioItem item;

	Radio93370$15(Radio93370 radio, AudioItem item) {
		this.radio = radio;
		this.item       = item;
	}

	public final void onTrackInfo(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the HTML; any other code does nothing.
		switch (errorCode) {
		case -3:
			radio.lastBadHtml = html;
			return;
		case -1:
			radio.lastBadHtml = html;
			return;
		}
	}
}
