/*
 * Runnable that shows track info for an AudioItem from its own title and description alone,
 * clearing artist, album, year and shoutcast before the notification and dialog 2 are shown.
 */
package com.pridetia.britishradio;

final class Radio93433$17 implements Runnable {
	final Radio93433 radio;
	final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		this.radio.closeSpinner();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.setTrackInfoForNotification();
		this.radio.showingTrackInfo = true;
		this.radio.showTrackInfoNotification();
		this.radio.showDialog(2);
	}

	Radio93433$17(final Radio93433 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
