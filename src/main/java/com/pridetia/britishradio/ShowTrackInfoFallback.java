package com.pridetia.britishradio;

/**
 * Shows the track-info dialog with only the item's own title and description, used when no track
 * data is available.
 */
final class ShowTrackInfoFallback implements Runnable {
	// ==========================================================================
	// Fields
	// ==========================================================================

	/** The activity that requested the track info. */
	final Radio93439 activity;

	/** An audio item. */
	final AudioItem item;

	// ==========================================================================
	// Constructors
	// ==========================================================================


	/**
	 * Creates a new callback.
	 *
	 * @param activity
	 * 		the activity that requested the track info.
	 * @param item
	 * 		an audio item.
	 */
	ShowTrackInfoFallback(final Radio93439 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.computeLayoutForTrackInfo();
		activity.trackInfoTitle = item.title;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.invalidTrackInfoCache();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}
}
