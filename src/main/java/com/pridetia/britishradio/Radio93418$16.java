/*
 * Callback that copies a TrackInfo result into Radio93418's track-info fields, using empty artist,
 * album and year when the result is null, then removes dialog 3 and shows dialog 2.
 */
package com.pridetia.britishradio;

//  Track info callback to display the track info information
final class Radio93418$16 implements TrackInfoCallback {
	Radio93418$16(Radio93418 aRadio, AudioItem anItem) {
		radio = aRadio;
		item = anItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.disableInfoMenuItems();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, and the title and description come from the item,
		// not the result.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.disableTuneMenuItem();
		radio.showingTrackInfo = true;
		radio.disablePlayMenuItem();
		radio.showDialog(2);
	}

	private final Radio93418	radio;
	private final AudioItem		item;
}
