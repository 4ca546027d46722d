/*
 * Fills the track-info fields of Radio93389 when track info arrives. It removes dialog 3,
 * refreshes and clears, takes title and description from the AudioItem and artist, album and year
 * from the info (blank when info is null), clears the Shoutcast field, then updates the display
 * and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93389$16 implements TrackInfoCallback {
	final Radio93389 radio;
	final AudioItem item;

	Radio93389$16(Radio93389 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.updateRefreshItem();
		radio.clearTrackInfo();
		radio.trackInfoTitle = this.item.title;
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
		radio.trackInfoDescription = this.item.description;
		// The display is refreshed before showingTrackInfo is set; the dialog is shown last.
		radio.updateTrackDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
