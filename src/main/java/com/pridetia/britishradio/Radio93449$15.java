/*
 * Receives the result of a Shoutcast info fetch for one item and passes it to the radio's
 * showTrackInfo.
 */
package com.pridetia.britishradio;

final class Radio93449$15 implements ShoutcastInfoFetcher.ResultListener {
	
	final Radio93449 radio;
	final AudioItem item;
	
	Radio93449$15(Radio93449 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String html, int reason) {
		// Only for reasons -3 and -1 is the returned html kept in lastBadHtml; other reasons are
		// ignored.
		switch(reason) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			case -2:
			default:
				break;
		}
	}
}
