/*
 * Dismisses dialog 3 and rebuilds the radio activity's track info from the item alone, with title
 * and description set and the other fields empty. It then refreshes the views, prepares the dialog
 * and shows dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Radio93405 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio93405 radio, AudioItem item) {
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
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
