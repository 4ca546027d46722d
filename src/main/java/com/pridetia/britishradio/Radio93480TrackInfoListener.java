/*
 * Passes a stream metadata result for this item to the activity's showTrackInfo.
 */
package com.pridetia.britishradio;

final class Radio93480TrackInfoListener  implements StreamMetadataTask.ResultListener {
	final Radio93480 radio;
	final AudioItem item;

	Radio93480TrackInfoListener(Radio93480 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml; any other error is ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = html;
		}
	}
}
