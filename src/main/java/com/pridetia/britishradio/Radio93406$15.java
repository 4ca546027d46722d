/*
 * Handles a track info result for one audio item: success goes to radio.showTrackInfo, and only
 * error types -1 and -3 record the failing source in radio.lastFailedSource.
 */
package com.pridetia.britishradio;

final class Radio93406$15 implements TrackInfoLoader.ResultListener {
	final AudioItem item;
	final Radio93406 radio;

	Radio93406$15(Radio93406 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String param, int errorType) {
		if ((errorType == -1)
				|| (errorType == -3))
			radio.lastFailedSource = param;
	}
}
