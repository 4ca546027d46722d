/*
 * Opens dialog 2 without any looked-up info. After removing dialog 3 it fills only the item's
 * title and description and blanks every other track-info field.
 */
package com.pridetia.britishradio;

final class Radio93413$17 implements Runnable {
	final Radio93413 activity;

	final AudioItem item;

	Radio93413$17(Radio93413 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Radio93413.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio93413.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Radio93413.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
