/*
 * Shows track info for an AudioItem once a TrackInfoCallback result arrives. It removes dialog 3,
 * resets the radio's track-info state, copies the title and description from the item and the
 * artist, album and year from the result, then prepares and shows dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	ShowTrackInfoCallback(Radio93256 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(
    		TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio93256.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result still shows the dialog, with artist, album and year set to empty
            // strings.
            radio.trackInfoArtist 
        	= radio.trackInfoAlbum 
        	= radio.trackInfoYear
        	= "";
        }
        // Always emptied here, since this path carries no Shoutcast data.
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
