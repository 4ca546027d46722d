/*
 * Removes dialog 3 and ends loading, then fills track info from only the captured item's title and
 * description, blanking artist, album, year and shoutcast. Finally it refreshes the views and
 * shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93371$17 implements Runnable {
	final Radio93371 radio;
	final AudioItem item;

	Radio93371$17(final Radio93371 newRadio, final AudioItem newItem) {
		radio = newRadio;
		item = newItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.dismissTrackInfoLoading();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
