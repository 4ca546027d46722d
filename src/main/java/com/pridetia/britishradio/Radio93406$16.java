/*
 * Fills the radio's track info fields for one audio item from a TrackInfo result, using empty
 * strings for artist, album and year when the result is null. It then removes dialog 3 and shows
 * dialog 2. Shoutcast text is always cleared, while title and description come from the item.
 */
package com.pridetia.britishradio;

final class Radio93406$16 implements TrackInfoCallback {
	final AudioItem item;
	final Radio93406 radio;

	Radio93406$16(Radio93406 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// The fields are filled in before the dialog is prepared.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
