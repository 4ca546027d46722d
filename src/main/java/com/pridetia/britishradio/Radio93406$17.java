/*
 * Shows track info for one audio item using only its title and description, with artist, album,
 * year and Shoutcast text blank; dialog 3 is removed first and dialog 2 shown last.
 */
package com.pridetia.britishradio;

final class Radio93406$17 implements Runnable {
	final AudioItem item;
	final Radio93406 radio;

	Radio93406$17(Radio93406 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
