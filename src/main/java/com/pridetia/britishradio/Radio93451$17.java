/*
 * Runnable that shows the track-info dialog for an audio item using only its title and
 * description, blanking artist, album, year and shoutcast before updating the views.
 */
package com.pridetia.britishradio;

final class Radio93451$17   implements Runnable{
	@Override
	public final void run(){
		radio.removeDialog(3);
		radio.hideTrackInfoProgress();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist ="";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		// The flag is set between the two view calls, in the same order as the TrackInfoCallback
		// path.
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoViews();
		radio.showDialog(2);
	}

	Radio93451$17(Radio93451 radio93447, AudioItem audioitem){
	    super();
	    radio = radio93447;
	    item = audioitem;
	}

	final Radio93451 radio;
	final AudioItem item;
}
