/*
 * Result listener for track info lookups on one audio item: resolved results go to
 * Radio93472.access$3100 with that item, and status text is kept in radio.lastHtml only for
 * request ids -3 or -1.
 */
package com.pridetia.britishradio;

final class Radio93472$15 implements TrackInfoLoader.ResultListener {
	Radio93472$15(Radio93472 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public final void onItemResolved(TrackResult result) {
		Radio93472.access$3100(radio, item, result);
	}

	@Override
	public final void onStatusChanged(String status, int requestId) {
		if (requestId != -3 && requestId != -1) {
			return;
		}
		radio.lastHtml = status;
	}
	
	final Radio93472 radio;
	final AudioItem item;
}
