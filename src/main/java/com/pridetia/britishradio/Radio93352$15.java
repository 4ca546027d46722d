/*
 * Forwards Shoutcast info for one audio item to the radio's showTrackInfo. On failure it keeps the
 * returned HTML in lastBadHtml, but only for error codes -3 and -1.
 */
package com.pridetia.britishradio;

final class Radio93352$15 implements TrackInfoLoader.ResultListener {
	final Radio93352 radio;

	final AudioItem item;

	Radio93352$15(Radio93352 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onFailure(String html, int errorCode) {
		if(errorCode != -3 && errorCode != -1) {
			return;
		}
		radio.lastBadHtml = html;
	}
}
