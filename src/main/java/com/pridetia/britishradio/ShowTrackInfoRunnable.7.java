/*
 * Opens the track info dialog for an item using only what the playlist holds, its title and
 * description. The artist, album, year and Shoutcast fields are blanked, and any running lookup is
 * stopped.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable {

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Construction
	//
	// ////////////////////////////////////////////////////////////////////////////

	ShowTrackInfoRunnable(Radio93372 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	
	// ////////////////////////////////////////////////////////////////////////////
	//
	// Runnable methods
	//
	// ////////////////////////////////////////////////////////////////////////////

	@Override
	public final void run() {
		// Both dialogs are removed and the lookup is stopped before the fields are filled, so the
		// reopened dialog shows only this item's data.
		radio.removeDialog(3);
		radio.removeTrackInfoDialog();
		radio.stopTrackInfoLookup();
		radio.trackInfoTitle = item.title;
		// Empty strings rather than null are used for fields this item cannot supply.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialogButtons();
		// The flag is set before showDialog(2) opens the dialog.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	// ////////////////////////////////////////////////////////////////////////////

	private final Radio93372 radio;
	private final AudioItem item;
}
