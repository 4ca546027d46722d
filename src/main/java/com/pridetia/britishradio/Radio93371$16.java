/*
 * Fills the radio's track info fields from a TrackInfo result, using the captured item for title
 * and description, and blanks artist, album and year when the result is null. It then removes
 * dialog 3, refreshes the views, ends loading and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93371$16 implements TrackInfoCallback {
	final Radio93371 radio;
	final AudioItem item;

	Radio93371$16(final Radio93371 newRadio, final AudioItem newItem) {
		radio = newRadio;
		item = newItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;

		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.dismissTrackInfoLoading();
		radio.showDialog(2);
	}
}
