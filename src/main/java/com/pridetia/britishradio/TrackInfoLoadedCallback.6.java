package com.pridetia.britishradio;

/**
 * Fills the activity's track-info fields from the lookup result and shows dialog 2 in place of
 * dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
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
	TrackInfoLoadedCallback(final Radio93439 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.computeLayoutForTrackInfo();
		activity.trackInfoTitle = item.title;

		// When the lookup returns null, artist, album and year are set to empty strings so the
		// dialog does not show leftovers from an earlier track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;

			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The cache is invalidated after every field has been set and before the dialog is
		// prepared and shown.
		activity.invalidTrackInfoCache();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}
}
