/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and Shoutcast cleared. It mirrors Radio93367$16, except that access$5400 runs before the
 * fields are set.
 */
package com.pridetia.britishradio;

final class Radio93367$17 implements Runnable {
	final Radio93367 radio;
    final AudioItem item;

	Radio93367$17(Radio93367 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
        Radio93367.access$5200(radio);
        Radio93367.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93367.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
