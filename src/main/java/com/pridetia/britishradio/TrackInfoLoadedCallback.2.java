/*
 * Fills the track info dialog from a TrackInfo result. The item supplies the title and
 * description, and the result supplies artist, album and year, which are left blank when the
 * result is null. The Shoutcast field is always cleared before the views update and dialog 2
 * shows.
 */
package com.pridetia.britishradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem item;
	
	final Radio93368 radio;

	TrackInfoLoadedCallback(Radio93368 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {

		radio.removeDialog(3);

		Radio93368.clearTrackInfoState(radio);

		radio.infoTitle = item.title;

		if (result != null) {
			radio.infoArtist = result.artist;
			radio.infoAlbum = result.album;
			radio.infoYear = result.year;

		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}

		radio.infoShoutcast = "";
		radio.infoDescription = item.description;

		Radio93368.applyTrackInfoViews(radio);

		radio.showingTrackInfo = true;

		Radio93368.prepareTrackInfoDialog(radio);
		radio.showDialog(2);

	}

}
