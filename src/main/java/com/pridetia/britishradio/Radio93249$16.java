/*
 * Callback for one item's track info: it closes dialog 3, hides the spinner, copies artist, album
 * and year from the result, or blanks them when the result is null, takes title and description
 * from the item, then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93249$16 implements TrackInfoCallback {
	final AudioItem item;

	Radio93249$16(Radio93249 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.radio.removeDialog(3);
		this.radio.hideProgressSpinner();
		this.radio.trackInfoTitle = this.item.title;
		if (result != null) {
			this.radio.trackInfoArtist = result.artist;
			this.radio.trackInfoAlbum = result.album;
			this.radio.trackInfoYear = result.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.doneLoadingTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.updateControls();
		this.radio.showDialog(2);
	}
	final Radio93249 radio;
}
