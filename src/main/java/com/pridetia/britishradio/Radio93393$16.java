/*
 * Track-info callback for one AudioItem that resets the radio's track-info fields, takes title and
 * description from the item and artist, album and year from trackInfo, then refreshes the view and
 * replaces dialog 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93393$16 implements com.pridetia.britishradio.TrackInfoCallback 
{
	
	final com.pridetia.britishradio.Radio93393 radio;
	final com.pridetia.britishradio.AudioItem audioItem;
	Radio93393$16(com.pridetia.britishradio.Radio93393 radio, com.pridetia.britishradio.AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
		
	}

	@Override
	public final void onTrackInfo(com.pridetia.britishradio.TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = audioItem.title;
		// A null trackInfo sets artist, album and year to empty strings.
		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.startRefreshSpin();
		radio.showDialog(2);
	}
}
