/*
 * Fills the Radio93451 track-info fields from a TrackInfo callback for one audio item, removes
 * dialog 3 and hides the progress indicator, then updates and refreshes the views and shows dialog
 * 2.
 */
package com.pridetia.britishradio;

final class Radio93451$16 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)  {
		radio.removeDialog(3);
		radio.hideTrackInfoProgress();
		radio.trackInfoTitle = item.title;
		if(trackinfo != null){
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}else{
			radio.trackInfoArtist ="";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoViews();
		radio.showDialog(2);
	}

	Radio93451$16(Radio93451 radio93447, AudioItem audioitem)
	{
	    super();
	    radio = radio93447;
	    item = audioitem;
	}

	final Radio93451 radio;
	final AudioItem item;
}
