/*
 * Fills the owning Radio93471's track-info fields from the AudioItem's title and description
 * alone, blanking artist, album, year and shoutcast, refreshes the view, and then replaces dialog
 * 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable
implements Runnable {
	ShowTrackInfoRunnable(final Radio93471 owner, final AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio93471 radio;
}
