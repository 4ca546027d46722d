/*
 * Receives looked-up track details for one audio item, copies them into the activity's track-info
 * fields, rebuilds the info text and opens dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93480TrackInfoCallback  implements TrackInfoCallback {
	final Radio93480 radio;
	final AudioItem item;

	Radio93480TrackInfoCallback(Radio93480 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		radio.cancelTrackInfoTimeout();
		radio.trackInfoTitle = item.title;
		// A null track still opens the dialog, with artist, album and year blanked so no values
		// from an earlier item remain.
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.buildTrackInfoText();
		radio.showingTrackInfo = true;
		radio.updateButtons();
		radio.showDialog(2);
	}
}
