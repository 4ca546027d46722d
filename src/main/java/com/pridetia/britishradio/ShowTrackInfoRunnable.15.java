/*
 * Runnable that fills the Radio93438 track-info fields from the AudioItem alone, leaving artist,
 * album, year and Shoutcast blank. It updates the history detail, removes dialog 3 and shows
 * dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio93438 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio93438 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTagValues();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateHistoryListItemDetail();
		radio.showingTrackInfo = true;
		radio.showInfoDialogAsFragmentIfNecessary();
		radio.showDialog(2);
	}

}
