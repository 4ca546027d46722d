/*
 * Fills the Radio93246 activity's track-info fields from a TrackInfo result plus the item's title
 * and description, then refreshes the views and shows dialog 2 in place of dialog 3.
 */
package com.pridetia.britishradio;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	final Radio93246 radio;
	final AudioItem item;
		
	TrackInfoReadyCallback(Radio93246 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		radio.removeDialog(3);
		
		Radio93246.clearTrackInfo(radio);
		
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (ti != null)
		{
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
				
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio93246.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio93246.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
