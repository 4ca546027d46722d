/*
 * Callback that fills the activity's track-info fields for one track and then shows the track-info
 * dialog. The title and description always come from the track itself.
 */
package com.pridetia.britishradio;

final class Radio93267$16 implements TrackInfoCallback 
{
	final Radio93267 radio;
	final AudioItem track;
	
	Radio93267$16(Radio93267 radio, AudioItem item) 
	{
		this.radio = radio;
		this.track = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// close the loading dialog
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = track.title;
		
		// Artist, album and year come from the lookup result, or are blanked when there is none.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
