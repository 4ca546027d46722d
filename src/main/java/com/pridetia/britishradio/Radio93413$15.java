/*
 * Forwards a track lookup result for one item to the activity's display routine, and on error
 * codes -3 or -1 stores the returned HTML in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93413$15 implements TrackInfoLoader.ResultListener {
	final Radio93413 activity;

	final AudioItem item;

	Radio93413$15(Radio93413 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult result) {
		Radio93413.showLoadedTrackInfo(this.activity, this.item, result);
	}

	@Override
	public final void onTrackError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastBadHtml = html;
		}
	}
}
