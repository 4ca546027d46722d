/*
 * Removes dialog 3, resets and refills the activity's track-info fields from the item and the
 * received info, refreshes the views and then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93413$16 implements TrackInfoCallback {
	final Radio93413 activity;

	final AudioItem item;

	Radio93413$16(Radio93413 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);

		Radio93413.clearTrackInfoState(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Radio93413.refreshTrackInfoViews(this.activity);
		this.activity.showingTrackInfo = true;
		Radio93413.prepareTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
