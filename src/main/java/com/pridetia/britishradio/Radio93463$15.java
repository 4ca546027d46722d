/*
 * Receives the track result for one audio item and forwards it, with the radio screen, to
 * Radio93463.access$3100.
 */
package com.pridetia.britishradio;

final class Radio93463$15 implements TrackInfoLoader.ResultListener {
    final Radio93463 radio;
    final AudioItem item;
    
	Radio93463$15(Radio93463 radio, AudioItem audioItem) {
    	this.radio = radio;
    	this.item = audioItem;
    }

	@Override
	public final void onPlaylistLoaded(TrackResult result) {
		Radio93463.access$3100(radio, item, result);
	}

	@Override
	public final void onLoadError(String url, int reason) {
		switch (reason) {
		// Only reasons -3 and -1 keep the failing URL in lastHtml; all other reasons are dropped.
		case -3:
		case -1:
			radio.lastHtml = url;
			break;

		default:
			break;
		}
	}
}
