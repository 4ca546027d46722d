/*
 * Runnable that shows dialog 2 for one audio item with only its title and description set and the
 * other track info fields cleared.
 */
package com.pridetia.britishradio;

final class Radio93463$17 implements Runnable {
    final Radio93463 radio;
    final AudioItem item;
    
    Radio93463$17(Radio93463 radio, AudioItem audioItem) {
    	this.radio = radio;
    	this.item = audioItem;
    }
    
	@Override
	public final void run() {
        radio.removeDialog(3);
        Radio93463.access$5200(radio);
        Radio93463.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Blanking these overwrites whatever an earlier track left in the screen's fields.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93463.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
