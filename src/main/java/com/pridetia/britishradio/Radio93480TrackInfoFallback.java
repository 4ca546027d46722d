/*
 * Shows only the item's title and description, with the other track-info fields blanked, after
 * closing dialog 3 and cancelling the pending track-info timeout.
 */
package com.pridetia.britishradio;

final class Radio93480TrackInfoFallback implements Runnable {
	final Radio93480 radio;
	final AudioItem item;

	Radio93480TrackInfoFallback(Radio93480 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoTimeout();
		radio.updateButtons();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.buildTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
