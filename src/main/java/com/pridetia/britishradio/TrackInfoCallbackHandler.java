/*
 * Receives a TrackInfo lookup result and shows it in the radio's track-info dialog. Title and
 * description come from the AudioItem, and artist, album and year come from the result.
 */
package com.pridetia.britishradio;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
	final Radio93381 radio;
	final AudioItem item;
	
	
	TrackInfoCallbackHandler(final Radio93381 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(final TrackInfo info) {
    	radio.removeDialog(3);
		Radio93381.resetTrackInfo(radio);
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio93381.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio93381.prepareTrackInfoDialog(radio);
		radio.showDialog(2);  
    }
}
