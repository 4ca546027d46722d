/*
 * Fills Radio93367's track-info fields when track info arrives, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from
 * trackInfo, or are empty strings when it is null.
 */
package com.pridetia.britishradio;

final class Radio93367$16 implements TrackInfoListener {
	final Radio93367 radio;
    final AudioItem item;

	Radio93367$16(Radio93367 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
    }

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio93367.access$5200(radio);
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93367.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio93367.access$5400(radio);
        radio.showDialog(2);
    }
}
