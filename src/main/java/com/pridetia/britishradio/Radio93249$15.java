/*
 * Listener for one item's track lookup: a result is passed to radio.showTrackInfo with that item.
 */
package com.pridetia.britishradio;

final class Radio93249$15 implements TrackInfoLoader.ResultListener {
	final AudioItem item;

	Radio93249$15(Radio93249 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onResponse(String html, int resultCode) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; all other codes are ignored.
		switch (resultCode) {
		case 0:
		case 1:
		default:
			break;
		case -3:
		case -1:
			this.radio.lastBadHtml = html;
		}

	}
	final Radio93249 radio;
}
