/*
 * Fills the radio's track-info fields for its item from a TrackInfo result, leaving artist, album
 * and year empty when the result is null. It then refreshes the views and swaps dialog 3 for
 * dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93474$16 implements TrackInfoCallback
{
	final AudioItem item;
	final Radio93474 radio;
	
	
	Radio93474$16(final Radio93474 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		radio.removeDialog(3);
		
		radio.resetTrackInfo();
		
		radio.trackInfoTitle = item.title;
		
		if(info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum  = info.album;
			radio.trackInfoYear   = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear   = "";
		}
		
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;
		
		radio.populateTrackInfoViews();
		
		radio.showingTrackInfo = true;
		radio.updateTrackInfoLayout();

		radio.showDialog(2);
		
	}
	
}
