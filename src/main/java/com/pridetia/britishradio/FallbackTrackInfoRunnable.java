package com.pridetia.britishradio;

/**
 * Shows the track info dialog using only the item's title and description.
 */
final class FallbackTrackInfoRunnable implements Runnable {
	final Radio93395 radio;
	final AudioItem item;
	
	FallbackTrackInfoRunnable(Radio93395 r, AudioItem i) {
		radio = r; item = i;
	}

	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Runs before showingTrackInfo is set, unlike the order in TrackInfoLoadListener.
		radio.updateTrackInfoButtons();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
