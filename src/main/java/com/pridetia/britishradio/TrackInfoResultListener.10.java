/*
 * Passes a track lookup result, with the item it was made for, to the activity's static
 * showTrackInfo, and keeps the response text for some failures.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	
	final Radio93432 outer;
	
	final AudioItem item;
	
	TrackInfoResultListener(Radio93432 activity, AudioItem currentItem) {
		outer = activity;
		item = currentItem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		Radio93432.showTrackInfo(this.outer, item, trackResult);
	}

	/**
	 * Keeps the failed response for the error codes -3 and -1.
	 * @param responseStr
	 * @param responseCode
	 */
	@Override
	public final void onFailure(String responseStr, int responseCode) {
		// Any other code returns without touching lastBadHtml, so the text from the latest -3 or
		// -1 failure stays.
		switch (responseCode) {
		case -3:
	    	this.outer.lastBadHtml = responseStr;
			break;
		case -1:
	    	this.outer.lastBadHtml = responseStr;
			break;
		}
	}
}
