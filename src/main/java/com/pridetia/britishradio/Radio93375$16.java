/*
 * Fills the activity's track info fields for one item from the lookup result's artist, album and
 * year, or with empty strings when the result is null, then rebuilds and shows the results.
 */
package com.pridetia.britishradio;

final class Radio93375$16 implements TrackInfoCallback {
    	final Radio93375 radio;
		final AudioItem item;

		Radio93375$16(Radio93375 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
            radio.removeDialog(3);
            radio.showResultsView();
            radio.clearResultsChoices();
            radio.trackInfoTitle = item.title;
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            
            // The title and description always come from the item and not from the lookup, and the
            // Shoutcast field is always cleared.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.fillResults();
            radio.showingTrackInfo = true;
            radio.showDialog(2);			
		}
	}
