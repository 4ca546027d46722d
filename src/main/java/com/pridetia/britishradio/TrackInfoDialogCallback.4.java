/*
 * TrackInfoCallback that runs the same steps as ShowTrackInfoRunnable, except that artist, album
 * and year come from the TrackInfo result when there is one. A null result leaves all three blank,
 * so the dialog still opens with only the item's title and description.
 */
package com.pridetia.britishradio;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	final Radio93438 radio;
	final AudioItem item;
	
	TrackInfoDialogCallback(Radio93438 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTagValues();
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum  = result.album;
			radio.trackInfoYear   = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear   = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateHistoryListItemDetail();
		radio.showingTrackInfo = true;
		radio.showInfoDialogAsFragmentIfNecessary();
		radio.showDialog(2);		
	}
}
