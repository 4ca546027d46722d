package com.pridetia.britishradio;

/**
 * Fills the track info fields from the loaded tags and opens dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadListener implements TrackTagsListener {
	final Radio93395 radio;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio93395 r, AudioItem i) {
		radio = r; item = i;
	}

	@Override
	public final void onTagsLoaded(TrackTags tagsResult) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null tags still open the dialog, with empty artist, album and year.
		if (tagsResult != null) {
			radio.trackInfoArtist = tagsResult.artist;
			radio.trackInfoAlbum = tagsResult.album;
			radio.trackInfoYear = tagsResult.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		// Set before updateTrackInfoButtons, which may depend on it.
		radio.showingTrackInfo = true;
		radio.updateTrackInfoButtons();
		radio.showDialog(2);
	}

}
