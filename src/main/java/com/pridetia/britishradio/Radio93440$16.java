package com.pridetia.britishradio;

		// Callback showing the track info dialog with the fetched details.
		final class TrackInfoResultCallback implements TrackInfoCallback {
			final private Radio93440 radio;

			// The audio item we're interested in information about
			final private AudioItem item;

			TrackInfoResultCallback(
					Radio93440 radio, AudioItem item) {
				this.radio = radio;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo info) {
				// Dialog 3 is removed before dialog 2 is shown.
				radio.removeDialog(3);

				radio.resetTrackInfo();

				radio.trackInfoTitle = item.title;
				// A null result still shows the dialog, with empty artist, album and year.
				if (info != null) {
					radio.trackInfoArtist = info.artist;
					radio.trackInfoAlbum = info.album;
					radio.trackInfoYear = info.year;
				} else {
					radio.trackInfoArtist = "";
					radio.trackInfoAlbum = "";
					radio.trackInfoYear = "";
				}
				// The Shoutcast field is always cleared here, because this path carries no stream
				// metadata.
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;

				radio.updateTrackInfoViews();

				radio.showingTrackInfo = true;

				// Prepared after the fields are set.
				radio.prepareTrackInfoDialog();
				radio.showDialog(2);
			}
		};
