package com.pridetia.britishradio;

		// Shows the track info dialog without any fetched details.
		final class BasicTrackInfoRunnable implements Runnable {
			final private Radio93440 radio;

			// The audio item we're interested in learning about.
			final private AudioItem item;

			BasicTrackInfoRunnable(Radio93440 radio,
					AudioItem item) {
				this.radio = radio;
				this.item = item;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public final void run() {
				// Dialog 3 is removed first so that it does not stay open under the track info
				// dialog.
				radio.removeDialog(3);

				radio.resetTrackInfo();

				// Only the title and description come from the item, and every fetched field is
				// blank.
				radio.trackInfoTitle = item.title;
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;

				radio.updateTrackInfoViews();

				// Set before showDialog so the flag is already true when dialog 2 is created.
				radio.showingTrackInfo = true;

				radio.prepareTrackInfoDialog();
				radio.showDialog(2);
			}
		};
