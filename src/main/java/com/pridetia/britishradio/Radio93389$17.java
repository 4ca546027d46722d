/*
 * Shows track info built only from the AudioItem: it removes dialog 3, refreshes and clears, sets
 * title and description from the item and blanks the other fields, then updates the display, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93389$17 implements Runnable {
	final Radio93389 radio;
	final AudioItem item;

	Radio93389$17(Radio93389 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.updateRefreshItem();
		radio.clearTrackInfo();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
