package com.pridetia.britishradio;

/**
 * Shows the track info dialog with only the item's title and description, leaving the other fields
 * blank.
 */
final class ShowTrackInfoRunnable
implements Runnable {
	ShowTrackInfoRunnable(final Radio93471 owner, final AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Unlike TrackInfoLoadedCallback, this refreshes before the fields are filled in.
		radio.refreshTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio93471 radio;
}
