/*
 * Passes track results and their item to radio.showTrackInfo. For HTML results with code -3 or -1
 * it stores the HTML in lastBadHtml and ignores other codes.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {

	final Radio93438 radio;
	final AudioItem item;
	
	TrackInfoResultListener(Radio93438 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public void onHtmlResult(String html, int resultCode) {
		switch (resultCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
