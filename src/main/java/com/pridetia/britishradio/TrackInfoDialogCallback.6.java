/*
 * Receives a TrackInfo lookup result and fills the activity's track-info fields, using the
 * result's artist, album and year, or empty strings when the result is null. It then removes
 * dialog 3 and shows dialog 2, like ShowTrackInfoRunnable.
 */
package com.pridetia.britishradio;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	private final Radio93452 activity;
	private final AudioItem item;
	
	TrackInfoDialogCallback(Radio93452 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
