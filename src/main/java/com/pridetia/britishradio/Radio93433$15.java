/*
 * Listener that passes a track info result for one AudioItem on to the owning Radio93433 and keeps
 * the HTML from some failures.
 */
package com.pridetia.britishradio;

final class Radio93433$15 implements TrackInfoLoader.ResultListener {
	final Radio93433 radio;
	final AudioItem item;

	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int result) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
		switch(result) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
		}
	}

	Radio93433$15(final Radio93433 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
