/*
 * Shows track info for an AudioItem with no looked-up details. It follows the same steps as
 * ShowTrackInfoCallback with a null result: artist, album, year and Shoutcast are left empty, and
 * only the item's title and description fill dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(Radio93256 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio93256.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist 
    	= radio.trackInfoAlbum 
    	= radio.trackInfoYear
    	= "";
        radio.trackInfoShoutcast 
    	= "";
        radio.trackInfoDescription = item.description;
        Radio93256.updateTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        Radio93256.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

    private final AudioItem item; 
    
    private final Radio93256 radio; 
};
