/*
 * Handles a track info lookup for one audio item: closes dialog 3 and the progress dialog, fills
 * the radio's track info fields, then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93353$16 implements TrackInfoCallback {
	final Radio93353 radio;
	final AudioItem item;
	
	Radio93353$16(Radio93353 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.cancelProgressDialog();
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
		radio.removeListenForPhoneStateNoLock();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
