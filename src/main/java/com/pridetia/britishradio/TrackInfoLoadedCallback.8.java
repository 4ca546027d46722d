/*
 * When track info arrives, dialog 3 is removed, the owner's fields are reset and filled from the
 * AudioItem and the result, and dialog 2 is shown with showingTrackInfo set.
 */
package com.pridetia.britishradio;

final class TrackInfoLoadedCallback
implements TrackInfoCallback {
	TrackInfoLoadedCallback(final Radio93471 owner, final AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with only the title and description filled in.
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
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio93471 radio;
}
