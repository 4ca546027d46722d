/*
 * Shows the track info dialog for one audio item with only the item's title and description
 * filled, and clears artist, album, year and the Shoutcast field.
 */
package com.pridetia.britishradio;

final class Radio93431$17 implements Runnable {
	
	final Radio93431 radio;
	final AudioItem item;
	
	Radio93431$17(final Radio93431 pbc,  AudioItem item) {
		radio = pbc;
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
