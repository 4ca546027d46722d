/*
 * Listener for one audio item that passes a track info result on to the radio screen, and keeps
 * the HTML of a failed lookup only for error codes -1 and -3.
 */
package com.pridetia.britishradio;

final class Radio93431$15 implements TrackInfoLoader.ResultListener {
	
	final Radio93431 radio;
	final AudioItem item;
	
	Radio93431$15(final Radio93431 pbc,  AudioItem item) {
		radio = pbc;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
        if (error != -3 && error != -1) {
            return;
        }
		radio.lastBadHtml = html;
	}
}
