package com.pridetia.britishradio;

	// Callback providing stream metadata.
	final class ResultListener implements StreamMetadataTask.ResultListener {
		/**
		 * Holds the activity for as long as the metadata task keeps this listener.
		 */
		final private Radio93440 radio;

		// The audio item we're interested in learning about.
		final private AudioItem item;

		ResultListener(Radio93440 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onResult(ShoutcastInfo info) {
			radio.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String m3uUrl, int error) {
			// Remember the URL for these two error codes.
			switch (error) {
			// Only these two codes record the URL; other errors are ignored.
			case -3:
			case -1:
				radio.lastBadUrl = m3uUrl;
			}
		}
	};
