/*
 * Does the same refresh as ShowTrackInfoRunnable once track details arrive, but takes artist,
 * album and year from the TrackInfo when one is given and blanks them when it is null. Title and
 * description always come from the item.
 */
package com.pridetia.britishradio;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Radio93358 radio;
	final AudioItem item;
	
	TrackInfoDialogCallback(Radio93358 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = this.item.title;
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
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}
}
