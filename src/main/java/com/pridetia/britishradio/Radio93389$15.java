/*
 * Passes a track lookup result for one AudioItem to Radio93389.showTrackInfo; on error codes -3
 * and -1 it keeps the HTML in lastBadHtml and ignores other codes.
 */
package com.pridetia.britishradio;

final class Radio93389$15 implements TrackInfoLoader.ResultListener {
	final Radio93389 radio;
	final AudioItem item;

	Radio93389$15(Radio93389 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
