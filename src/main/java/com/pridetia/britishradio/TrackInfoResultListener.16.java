/*
 * Passes a ShoutcastInfo result to the owner's showTrackInfo with the stored AudioItem.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener
implements TrackInfoLoader.ResultListener {
	TrackInfoResultListener(final Radio93471 owner, final AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	public final void onResult(final ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned html in lastBadHtml; other errors are
		// dropped.
		if (errorCode == -3 ||
				errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}

	final AudioItem item;
	final Radio93471 radio;
}
