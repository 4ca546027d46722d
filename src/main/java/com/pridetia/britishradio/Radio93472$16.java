/*
 * Once track info arrives, removes dialog 3, fills the radio's track info fields from the item and
 * the result, and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93472$16 implements TrackInfoCallback {
	Radio93472$16(Radio93472 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio93472.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio93472.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio93472.access$5400(radio);
		radio.showDialog(2);
	}

	final Radio93472 radio;
	final AudioItem item;
}
