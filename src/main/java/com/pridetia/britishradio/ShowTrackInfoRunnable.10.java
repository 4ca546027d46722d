/*
 * Runnable that removes dialog 3, fills the track-info fields on the radio using only the item's
 * title and description with all the others blanked, refreshes the view, and shows dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio93401 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio93401 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio93401.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
			
		Radio93401.refreshTrackInfoView(radio);
		radio.showingTrackInfo = true;
		Radio93401.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
