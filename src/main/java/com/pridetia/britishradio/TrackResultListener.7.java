package com.pridetia.britishradio;

/**
 * Passes a track lookup result to the radio screen and keeps the HTML from some failures.
 */
final class TrackResultListener implements TrackLookup.Listener {
	final Radio93395 radio;
	final AudioItem item;
	
	TrackResultListener(Radio93395 r, AudioItem i) {
		radio = r; item = i;
	}

	@Override
	public final void onResult(TrackLookupResult itunesResult) {
		radio.showTrackInfo(item, itunesResult);
	}

	@Override
	public final void onFailure(String html, int statusCode) {
		switch (statusCode) {
			// Only status codes -3 and -1 record the HTML body. All other codes are ignored.
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
