/*
 * When a track info lookup returns, closes dialog 3, stops the lookup, fills Radio93384's track
 * info fields from the item and the result, and opens dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93384$16 implements TrackInfoAsyncTask.TrackInfoCallback {

	final AudioItem item;
	final Radio93384 radio;

	Radio93384$16(final Radio93384 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.stopTrackInfoLookup();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared in both cases.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}

}
