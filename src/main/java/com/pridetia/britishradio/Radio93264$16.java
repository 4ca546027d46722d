/*
 * Callback that removes dialog 3, fills the trackInfo fields from the item and from the received
 * artist, album and year (blank when info is null), marks track info as showing, and shows dialog
 * 2.
 */
package com.pridetia.britishradio;

final class Radio93264$16
	implements
		TrackInfoCallback
{
	final Radio93264 radio;
	final AudioItem item;
	
	Radio93264$16(
		Radio93264 player,
		AudioItem item )
	{
		radio = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		radio.removeDialog(3);
		Radio93264.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if(info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio93264.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio93264.access$5400(radio);
		radio.showDialog(2);
	}
}
