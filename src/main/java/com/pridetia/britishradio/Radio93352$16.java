/*
 * Handles a track-info result for one item: it removes dialog 3, clears the pending request, fills
 * artist, album and year from the result (or empty strings when the result is null), then saves
 * the item and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93352$16 implements TrackInfoCallback {
	final Radio93352 radio;

	final AudioItem item;

	Radio93352$16(Radio93352 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.writeAudioItem();
		radio.showingTrackInfo = true;
		radio.setLastUserInfoTime();
		radio.showDialog(2);
	}
}
