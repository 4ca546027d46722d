/*
 * Fills the radio's track-info fields from a looked-up TrackInfo plus the item's own title and
 * description, refreshes the views, marks track info as showing, notifies listeners and swaps
 * dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93414TrackInfoCallback implements TrackInfoCallback
{
	final Radio93414 radio;
	final AudioItem item;
	Radio93414TrackInfoCallback(Radio93414 radio, AudioItem item)
	{
		this.radio = radio;
		this.item  = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio93414.resetTrackInfoViews(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year blanked instead of
		// keeping earlier values.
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
		radio.trackInfoDescription = item.description;
		Radio93414.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio93414.notifyTrackInfoChanged(radio);
		radio.showDialog(2);
	}
}
