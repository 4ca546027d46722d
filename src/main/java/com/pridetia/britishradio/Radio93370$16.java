/*
 * Callback that fills Radio93370's track-info fields from a lookup result and the captured item,
 * then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93370$16 implements TrackInfoCallback {
    final Radio93370 radio;
	final AudioItem item;

	Radio93370$16(Radio93370 radio, AudioItem item) {
		this.radio = radio;
		this.item = item; 
	}

	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.disableProperties();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, but artist, album and year are set to empty
		// strings so values from an earlier track do not show.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.disableNfc();
		radio.showingTrackInfo = true;
		radio.enableOptionsMenu();
		radio.showDialog(2);
	}
}
