package com.pridetia.britishradio;

/**
 * Passes stream metadata results to the activity; on error, only statuses -3 and -1 store the
 * returned HTML on the activity.
 */
final class TrackInfoResultListener implements StreamMetadataTask.ResultListener {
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
	 * Creates a new listener.
	 *
	 * @param activity
	 * 		the activity that requested the track info.
	 * @param item
	 * 		an audio item.
	 */
	TrackInfoResultListener(final Radio93439 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	@Override
	public final void onResult(final ShoutcastInfo result) {
		this.activity.showTrackInfoJapan(this.item, result);
	}

	@Override
	public final void onError(final String html, final int status) {

		switch (status) {
		case -3:
		case -1: {
			// No other status is recorded, so lastBadHtml keeps its previous value in those cases.
			this.activity.lastBadHtml = html;
		}
		}
	}
}
