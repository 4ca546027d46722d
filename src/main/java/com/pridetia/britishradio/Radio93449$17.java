/*
 * Shows the track-info dialog for one item using only its title and description, with artist,
 * album, year and the Shoutcast text left blank.
 */
package com.pridetia.britishradio;

final class Radio93449$17 implements Runnable {
	
	final Radio93449 radio;
	final AudioItem item;
	
	Radio93449$17(Radio93449 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps and order as Radio93449$16 with a null track: the fields are set before the
		// views are updated and the dialog is shown.
		radio.removeDialog(3);
		radio.resetTrackInfoViews();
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
