/*
 * Hands a track lookup result to radio.showTrackInfo with its item; on error, codes -3 and -1 keep
 * the message in lastBadHtml and other codes are ignored.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	final Radio93358 radio;
	final AudioItem item;
	
	TrackInfoResultListener(Radio93358 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		case -3:
		case -1:
			radio.lastBadHtml = s;
			break;
		}
	}
}
