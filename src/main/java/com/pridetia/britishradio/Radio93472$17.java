/*
 * Removes dialog 3, fills the track info fields with only the item's title and description, leaves
 * the other fields empty, and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93472$17 implements Runnable {
	Radio93472$17(Radio93472 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio93472.access$5200(radio);
		Radio93472.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio93472.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	final Radio93472 radio;
	final AudioItem item;
}
