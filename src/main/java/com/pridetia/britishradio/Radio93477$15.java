package com.pridetia.britishradio;

// Displays the track information found for an item, and remembers the last failing request.
final class Radio93477$15 implements TrackInfoLoader.ResultListener {
	final Radio93477 activity;
	final AudioItem item;

	Radio93477$15(Radio93477 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onError(String err, int httpResponse) {
		// Only the codes -3 and -1 keep the error text, and every other failure leaves lastBadHtml
		// unchanged.
		if (httpResponse == -3 || httpResponse == -1)
			activity.lastBadHtml = err;
	}

	@Override
	public void onResult(TrackResult results) {
		// Results are handed straight to the activity, so any dialog handling is left to
		// showTrackInfo.
		activity.showTrackInfo(item, results);		
	}
	
}
