/*
 * Shows the item's title and description with every other track info field blank, closing dialog
 * 3, stopping the lookup and opening dialog 2, as Radio93384$16 does for a null result.
 */
package com.pridetia.britishradio;

final class Radio93384$17 implements Runnable {

	final AudioItem item;
	final Radio93384 radio;

	Radio93384$17(final Radio93384 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopTrackInfoLookup();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}

}
