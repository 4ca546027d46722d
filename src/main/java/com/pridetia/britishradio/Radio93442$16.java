/*
 * Takes looked-up track info for one audio item, fills Radio93442's info fields from it, and swaps
 * dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93442$16 implements TrackInfoCallback {
	final Radio93442 radio;
	final AudioItem item;

	Radio93442$16(Radio93442 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio93442.access$5200(this.radio);
		this.radio.infoItemName = this.item.name;
		// A null trackInfo sets artist, title and album to empty strings rather than null, while
		// name and description still come from the item.
		if (trackInfo != null) {
			this.radio.infoArtist = trackInfo.artist;
			this.radio.infoTitle = trackInfo.title;
			this.radio.infoAlbum = trackInfo.album;
		} else {
			this.radio.infoArtist = "";
			this.radio.infoTitle = "";
			this.radio.infoAlbum = "";
		}
		this.radio.infoNotes = "";
		this.radio.infoItemDescription = this.item.description;
		Radio93442.access$5000(this.radio);
		this.radio.trackInfoShown = true;
		Radio93442.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
