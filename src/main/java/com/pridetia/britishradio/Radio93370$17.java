/*
 * Runnable that shows dialog 2 for the captured item using only its title and description.
 */
package com.pridetia.britishradio;

final class Radio93370$17 implements Runnable {
    final Radio93370 radio;
	final AudioItem item;

	Radio93370$17(Radio93370 radio, AudioItem item) {
		this.radio = radio;
		this.item       = item; 
	}

	public final void run() {
		radio.removeDialog(3);
		radio.disableProperties();
		radio.enableOptionsMenu();
		radio.trackInfoTitle = item.title;
		// Every other track-info field is cleared so values from an earlier track do not appear.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.disableNfc();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
