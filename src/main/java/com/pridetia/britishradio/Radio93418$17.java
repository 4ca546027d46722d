/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing artist, album,
 * year and Shoutcast for items that have no looked-up track details.
 */
package com.pridetia.britishradio;

//  Runnable to display the basic track info information of an item
final class Radio93418$17 implements Runnable {
	Radio93418$17(Radio93418 aRadio, AudioItem anItem) {
		radio = aRadio;
		item = anItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		radio.removeDialog(3);
		radio.disableInfoMenuItems();
		radio.disablePlayMenuItem();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.disableTuneMenuItem();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio93418	radio;
	private final AudioItem		item;
}
