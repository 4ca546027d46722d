/*
 * Receives the result of a track lookup for one audio item. A result goes to
 * Radio93275.showTrackInfo together with that item. Error codes -3 and -1 store the returned
 * string in lastBadHtml, and all other codes are ignored.
 */
package com.pridetia.britishradio;

final class Radio93275$15 implements TrackResultFetcher.ResultListener {

	final Radio93275 radio;
	final AudioItem item;

	Radio93275$15(Radio93275 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		Radio93275.showTrackInfo(this.radio, this.item, trackResult);
	}

	@Override
	public final void onError(String str, int i) {
		switch(i) {
			case -3:
			case -1:
				this.radio.lastBadHtml = str;
				break;
			default:
				break;
		}
	}

}
