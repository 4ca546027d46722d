/*
 * Shows track info for the captured audio item with only its title and description, leaving
 * artist, album, year and Shoutcast info empty, in the same steps Radio93379$16 takes for a null
 * result.
 */
package com.pridetia.britishradio;

final class Radio93379$17 implements Runnable {
	Radio93379$17(final Radio93379 param1, final AudioItem item) {
		this.radio = param1;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio93379.resetTrackInfo(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio93379.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio93379.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
	final Radio93379 radio;
	final AudioItem audioItem;
}
