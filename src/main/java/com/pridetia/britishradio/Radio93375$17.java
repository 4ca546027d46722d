/*
 * Shows track info for one item using only its title and description, and leaves the artist,
 * album, year and Shoutcast fields empty.
 */
package com.pridetia.britishradio;

final class Radio93375$17 implements Runnable {
       	final Radio93375 radio;
		final AudioItem item;

		Radio93375$17(Radio93375 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
            radio.removeDialog(3);
            radio.showResultsView();
            radio.clearResultsChoices();
            
            // These steps match the null-result branch of the Radio93375$16 callback, in the same
            // order.
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.fillResults();
            radio.showingTrackInfo = true;
            radio.showDialog(2);			
		}
	}
