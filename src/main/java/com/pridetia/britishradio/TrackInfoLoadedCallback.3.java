/*
 * Callback that fills the radio's track-info fields from a looked-up track plus the item's title
 * and description, then refreshes the view and replaces dialog 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio93401 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio93401 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(com.pridetia.britishradio.TrackInfo track) {
		radio.removeDialog(3);
		Radio93401.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null track leaves artist, album and year as empty strings rather than null.
		if (null != track) {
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
		
		Radio93401.refreshTrackInfoView(radio);
		radio.showingTrackInfo = true;
		// Prepared after the fields are set.
		Radio93401.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
