/*
 * Receives the result of a track info lookup for an item. It fills the radio's dialog fields from
 * the result, or with blanks when the result is null, keeps the item's own title and description,
 * then stops the lookup and reopens dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Construction
	//
	// ////////////////////////////////////////////////////////////////////////////

	TrackInfoDialogCallback(Radio93372 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	
	// ////////////////////////////////////////////////////////////////////////////
	//
	// TrackInfoCallback methods
	//
	// ////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.removeTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings instead of null.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared, since this result carries no Shoutcast data.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoDialogButtons();

		radio.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, the lookup is stopped only after the fields are set, just
		// before the dialog is shown.
		radio.stopTrackInfoLookup();
		radio.showDialog(2);
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	// ////////////////////////////////////////////////////////////////////////////

	private final Radio93372 radio;
	private final AudioItem item;
}
