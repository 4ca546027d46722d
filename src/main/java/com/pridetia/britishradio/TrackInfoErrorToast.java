package com.pridetia.britishradio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorToast implements Runnable {
	// ==========================================================================
	// Fields
	// ==========================================================================

	/** The activity that requested the track info. */
	final Radio93439 activity;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	/**
	 * Creates a new task that shows the error toast.
	 *
	 * @param activity
	 * 		the activity that requested the track info.
	 */
	TrackInfoErrorToast(final Radio93439 activity) {
		this.activity = activity;
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay on screen behind the toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
