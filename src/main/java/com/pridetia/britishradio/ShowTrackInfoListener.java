/*
 * Passes a track-info lookup result to the radio activity's showTrackInfo for the given item. On
 * failure it only keeps the page text, and only for result codes -3 and -1.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoListener implements TrackInfoLoader.ResultListener {
	
	final Radio93405 radio;
	final AudioItem item;
	
	ShowTrackInfoListener(Radio93405 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onFailure(String html, int resultCode) {
		// Keep the page text for result codes -3 and -1.
		if (resultCode == -3
				|| resultCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
