package com.pridetia.britishradio;

import android.widget.Toast;

		// Callback to flag an error getting information about a track.
		final class TrackInfoErrorRunnable implements Runnable {
			final private Radio93440 radio;

			TrackInfoErrorRunnable(Radio93440 radio) {
				this.radio = radio;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				// Dialog 3 is closed before the error is shown, so the toast is not left under an
				// open dialog.
				radio.removeDialog(3);
				Toast.makeText(radio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
			}
		};
