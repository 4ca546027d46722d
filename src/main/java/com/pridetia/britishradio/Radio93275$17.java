/*
 * Shows track details using only the audio item. Dialog 3 is removed, the item's title and
 * description are set, and the artist, album, year and shoutcast fields are blanked. The text and
 * dialog are then prepared before dialog 2 is shown.
 */
package com.pridetia.britishradio;

final class Radio93275$17 implements Runnable {

	final Radio93275 radio;
	final AudioItem item;

	Radio93275$17(Radio93275 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio93275.resetTrackInfo(this.radio);
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio93275.updateTrackInfoText(this.radio);
		this.radio.showingTrackInfo = true;
		Radio93275.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}

}
