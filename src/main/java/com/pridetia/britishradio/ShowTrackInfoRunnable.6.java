/*
 * Shows the track info dialog using only the item's own title and description. It removes dialog
 * 3, clears and refills the fields with artist, album, year and Shoutcast left blank, updates the
 * views, then shows dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable {

		final AudioItem item;
		final Radio93368 radio;
		
		ShowTrackInfoRunnable(Radio93368 radio, AudioItem item) {
			super();
			this.radio = radio;
			this.item = item;
		}

		public final void run() {
			radio.removeDialog(3);

			Radio93368.clearTrackInfoState(radio);

			radio.infoTitle = item.title;
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";           
			radio.infoShoutcast = "";
			radio.infoDescription = item.description;

			Radio93368.applyTrackInfoViews(radio);

			radio.showingTrackInfo = true;
			Radio93368.prepareTrackInfoDialog(radio);
			radio.showDialog(2);
		}
		
}
