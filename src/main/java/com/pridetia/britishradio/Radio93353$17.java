/*
 * Shows the track info dialog for an item with only its title and description, after closing
 * dialog 3 and the progress dialog and blanking the artist, album, year and Shoutcast fields.
 */
package com.pridetia.britishradio;

final class Radio93353$17 implements Runnable {
	final Radio93353 radio;
	final AudioItem item;
	
	Radio93353$17(Radio93353 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelProgressDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.removeListenForPhoneStateNoLock();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
