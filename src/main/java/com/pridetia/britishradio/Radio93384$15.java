/*
 * Passes a Shoutcast info result for one audio item to Radio93384, and on error state -3 or -1
 * stores the returned html in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93384$15 implements ShoutcastInfoLoader.ResultListener {

	final AudioItem item;
	final Radio93384 radio;

	Radio93384$15(final Radio93384 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		radio.showShoutcastInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int trackInfoState) {
		if ((trackInfoState == -3)
			 || (trackInfoState == -1)) {
			radio.lastBadHtml = html;
		}
	}

}
