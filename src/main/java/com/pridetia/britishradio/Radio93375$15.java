/*
 * Receives stream metadata for one audio item. On success it shows the track info, and for some
 * error statuses it records the URL as the activity's last bad page.
 */
package com.pridetia.britishradio;

final class Radio93375$15 implements StreamMetadataTask.ResultListener {

	final Radio93375 radio;
	final AudioItem item;

	Radio93375$15(Radio93375 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onItemResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onItemError(String url, int status) {
		// Only statuses -3 and -1 mark the URL as bad.
		if (status != -3 && status != -1) {
			return;
		}
		radio.lastBadPage = url;
	}
}
