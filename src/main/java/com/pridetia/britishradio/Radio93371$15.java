/*
 * Passes a track info result to showTrackInfo on the radio, together with the captured item. For
 * error types -3 or -1 it stores the html in lastHtml; other errors are ignored.
 */
package com.pridetia.britishradio;

import com.pridetia.britishradio.TrackInfoRequest.ResultListener;

final class Radio93371$15 implements ResultListener {
	final Radio93371 radio;
	final AudioItem item;

	Radio93371$15(final Radio93371 newRadio, final AudioItem newItem) {
		radio = newRadio;
		item = newItem;
	}

	@Override
	public final void onResult(final TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			radio.lastHtml = html;
			break;

		default:
			break;
		}
	}
}
