/*
 * Fills the radio's track-info fields for one item from the returned TrackInfo, or blanks artist,
 * album and year when it is null, then removes dialog 3 and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93449$16 implements TrackInfoCallback {
	
	final Radio93449 radio;
	final AudioItem item;
	
	Radio93449$16(Radio93449 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		radio.resetTrackInfoViews();
		radio.trackInfoTitle = item.title;
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields must be assigned before this call and before prepareTrackInfoDialog, which
		// show their values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
