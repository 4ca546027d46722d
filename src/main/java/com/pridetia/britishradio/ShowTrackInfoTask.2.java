/*
 * Runnable that fills the radio's track-info fields from an AudioItem alone, then refreshes the
 * views and swaps dialog 3 for the track-info dialog.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoTask implements Runnable {
	final Radio93381 radio;
	final AudioItem item;

	ShowTrackInfoTask(final Radio93381 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;

	}
	
	@Override
	public final void run() {
    	radio.removeDialog(3);
		Radio93381.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
        // Only title and description come from the item, so artist, album, year and shoutcast
        // always show empty here.
        radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio93381.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio93381.prepareTrackInfoDialog(radio);
		radio.showDialog(2);  
		
	}
	
	
}
