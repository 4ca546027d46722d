/*
 * Runnable that shows dialog 2 for an item without looked-up data: title and description come from
 * the item, and artist, album, year and shoutcast fields are blanked after closing dialog 3.
 */
package com.pridetia.britishradio;

final class Radio93249$17 implements Runnable {
	final AudioItem item;

	Radio93249$17(Radio93249 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.hideProgressSpinner();
		this.radio.updateControls();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.doneLoadingTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
	final Radio93249 radio;
}
