/*
 * Passes the Shoutcast info returned by a stream metadata lookup, with the captured audio item, to
 * Radio93379.showTrackInfo, and keeps the error text in lastBadHtml for error codes -3 and -1
 * only.
 */
package com.pridetia.britishradio;

final class Radio93379$15 implements StreamMetadataTask.ResultListener {
	final Radio93379 radio;

	Radio93379$15(final Radio93379 param1, final AudioItem item) {
		this.radio = param1;
		this.audioItem = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		Radio93379.showTrackInfo(radio, audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String result, int error) {
		if (error == -3 || error == -1) {
			radio.lastBadHtml = result;
		}
	}
	final AudioItem audioItem;
}
