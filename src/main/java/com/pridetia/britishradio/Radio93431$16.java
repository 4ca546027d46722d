/*
 * Callback for one audio item that fills the radio screen's track info fields, refreshes its views
 * and swaps dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93431$16 implements TrackInfoCallback {
	
	final Radio93431 radio;
	final AudioItem item;
	
	Radio93431$16(final Radio93431 pbc,  AudioItem item) {
		radio = pbc;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with only the title and description filled.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are set.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
