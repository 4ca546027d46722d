/*
 * Shows fetched track info for an item: it dismisses dialog 3, resets the radio's track fields and
 * fills them from the item and the info, then refreshes the views and shows dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	
	final Radio93405 radio;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Radio93405 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
