/*
 * Fills the track-info fields from a looked-up TrackInfo plus the item's own title and
 * description, then closes the progress dialog and shows the info dialog.
 */
package com.pridetia.britishradio;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Radio93382 radio;
	final AudioItem item;

	TrackInfoCallbackImpl(final Radio93382 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.cancelTrackInfoProgress();

		radio.trackInfoTitle = item.title;
		// A null result blanks these fields so values from an earlier track are not shown.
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

		radio.dismissMissingInfoTooltip();
		radio.showingTrackInfo = true;
		radio.cancelDismissTrackInfo();
		radio.showDialog(2);
	}
}
