/*
 * Callback that closes dialog 3 and the spinner, fills the Radio93433 track info fields from the
 * lookup result or with blanks, then shows the notification and dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93433$16 implements TrackInfoCallback {
	final Radio93433 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		this.radio.closeSpinner();
		this.radio.trackInfoTitle = this.item.title;
		if(trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.setTrackInfoForNotification();
		this.radio.showingTrackInfo = true;
		this.radio.showTrackInfoNotification();
		this.radio.showDialog(2);
	}

	Radio93433$16(final Radio93433 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
