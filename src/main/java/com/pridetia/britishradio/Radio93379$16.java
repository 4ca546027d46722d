/*
 * Fills the activity's track-info fields when a track lookup returns, with title and description
 * taken from the captured audio item and artist, album and year from the result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93379$16 implements TrackInfoCallback {
	final Radio93379 radio;

	Radio93379$16(final Radio93379 param1, final AudioItem item) {
		this.radio = param1;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio93379.resetTrackInfo(radio);
		radio.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year as empty strings, the same values
		// Radio93379$17 always uses.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio93379.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio93379.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
	final AudioItem audioItem;
}
