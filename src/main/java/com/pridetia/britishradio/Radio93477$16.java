/*
 * Copies the item's title and description, plus any artist, album and year that were found, into
 * the activity's track info fields. It then refreshes the views and marks the info as shown before
 * opening dialog 2.
 */
package com.pridetia.britishradio;

// Fills in the track info dialog (dialog 2) from the found info, replacing dialog 3
final class Radio93477$16 implements TrackInfoCallback {
	final Radio93477 activity;
	final AudioItem item;

	Radio93477$16(Radio93477 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;  
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
		    activity.trackInfoAlbum = "";
		    activity.trackInfoYear = "";					
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoViews();
		activity.showDialog(2);
	}

}
