/*
 * Forwards the outcome of a track-info lookup for one captured audio item to the owning activity:
 * a result is shown for that item.
 */
package com.pridetia.britishradio;

final class Radio93398$15 implements TrackInfoLoader.ResultListener {
	final Radio93398 this$0;
	final AudioItem val$item;

	Radio93398$15(Radio93398 radio93398, AudioItem audioitem) {
		this.this$0 = radio93398;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		this.this$0.showTrackInfo(val$item, trackResult);
	}

	@Override
	public final void onError(String bodyText, int error) {
		// Only error codes -3 and -1 store the returned body text in lastBadPageHtml; every other
		// code is ignored.
		if (error != -3 && error != -1)
			return;
		else {
			this.this$0.lastBadPageHtml = bodyText;
			return;
		}
	}
}
