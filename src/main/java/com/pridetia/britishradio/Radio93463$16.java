/*
 * Callback that, once the track info lookup ends, closes dialog 3, fills the radio screen's track
 * info fields from the result and the audio item, then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93463$16 implements TrackInfoCallback {
    final Radio93463 radio;
    final AudioItem item;
    
    Radio93463$16(Radio93463 radio, AudioItem audioItem) {
    	this.radio = radio;
    	this.item = audioItem;
    }
    
	// Called when the track info loader has finished attempting to load the track info
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio93463.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set empty; title and
        // description always come from the audio item.
        if(trackInfo == null)
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } else
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93463.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio93463.access$5400(radio);
        radio.showDialog(2);
	}
}
