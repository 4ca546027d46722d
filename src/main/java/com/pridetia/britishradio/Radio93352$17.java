/*
 * Shows only the item's own title and description. Artist, album, year and Shoutcast fields are
 * emptied, the item is saved, and dialog 2 replaces dialog 3.
 */
package com.pridetia.britishradio;

final class Radio93352$17 implements Runnable {
	final Radio93352 radio;

	final AudioItem item;

	Radio93352$17(Radio93352 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoRequest();
		radio.setLastUserInfoTime();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.writeAudioItem();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
