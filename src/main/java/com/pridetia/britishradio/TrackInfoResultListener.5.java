/*
 * Passes the result of a Shoutcast info fetch for one playlist item to the radio. On success the
 * item and info go to showTrackInfo; on failure only reasons -3 and -1 keep anything, by storing
 * the message in lastBadHtml.
 */
package com.pridetia.britishradio;

import com.pridetia.britishradio.ShoutcastInfoFetcher.ResultListener;

final class TrackInfoResultListener implements ResultListener {

	// /////////////////////////////////////////////////////////////////
	//
	// Construction and setup
	//
	// /////////////////////////////////////////////////////////////////

	TrackInfoResultListener (Radio93372 radio, AudioItem playlistItem) {
		this.radio = radio;
		this.item = playlistItem;
	}
	
	
	// /////////////////////////////////////////////////////////////////
	//
	// ResultListener methods
	//
	// /////////////////////////////////////////////////////////////////

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}


	@Override
	public final void onFailure(String failureMessage, int failureReason) {
		// Any other failure reason is ignored, and lastBadHtml keeps its previous value.
		switch (failureReason) {
		case -3:
		case -1:
			radio.lastBadHtml = failureMessage;
			break;
		}
	}

	// /////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	// /////////////////////////////////////////////////////////////////

	private final Radio93372 radio;
	private final AudioItem item;
}
