/*
 * Repeats the null-result path of Radio93477$16 as a Runnable. It removes dialog 3, resets the
 * activity's track fields, blanks the artist, album, year and Shoutcast text, then refreshes the
 * views and opens dialog 2.
 */
package com.pridetia.britishradio;

// Shows the track info dialog (dialog 2) with only the item's title and description
final class Radio93477$17 implements Runnable {
	final Radio93477 activity;
	final AudioItem item;

	Radio93477$17(Radio93477 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoViews();
		activity.showDialog(2);
	}

}
