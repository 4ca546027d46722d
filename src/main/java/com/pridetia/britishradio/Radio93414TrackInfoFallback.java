/*
 * Shows track info built only from the item's title and description, blanking artist, album, year
 * and shoutcast; listeners are notified before these fields are filled.
 */
package com.pridetia.britishradio;

final class Radio93414TrackInfoFallback implements Runnable
{
	final Radio93414 radio;
	final AudioItem item;
	Radio93414TrackInfoFallback(Radio93414 radio, AudioItem item)
	{
		this.radio = radio;
		this.item  = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio93414.resetTrackInfoViews(radio);
		Radio93414.notifyTrackInfoChanged(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio93414.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
