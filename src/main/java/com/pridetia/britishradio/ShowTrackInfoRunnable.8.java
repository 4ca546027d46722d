/*
 * Replaces any open progress dialog with the track-info dialog for an item, showing only its title
 * and description and blanking the artist, album, year and shoutcast fields after cancelling
 * pending progress and auto-dismissal.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio93382 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(final Radio93382 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoProgress();
		radio.cancelDismissTrackInfo();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.dismissMissingInfoTooltip();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
