/*
 * Fills the activity's track fields from a TrackInfo callback, then shows dialog 2 after removing
 * dialog 3. Title and description always come from the audio item. Artist, album and year come
 * from the TrackInfo, or are blanked when it is null. All fields are set before
 * updateTrackInfoText and prepareTrackInfoDialog run, so both of them see the new values.
 */
package com.pridetia.britishradio;

final class Radio93275$16 implements TrackInfoCallback {

	final Radio93275 radio;
	final AudioItem item;

	Radio93275$16(Radio93275 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio93275.resetTrackInfo(this.radio);
		this.radio.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackArtist = trackInfo.artist;
			this.radio.trackAlbum = trackInfo.album;
			this.radio.trackYear = trackInfo.year;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio93275.updateTrackInfoText(this.radio);
		this.radio.showingTrackInfo = true;
		Radio93275.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}

}
