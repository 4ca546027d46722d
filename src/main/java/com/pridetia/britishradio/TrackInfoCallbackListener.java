/*
 * Handles a TrackInfo callback by filling Radio93351's track-info fields and then showing dialog
 * 2. Title and description always come from the AudioItem, and the shoutcast field is always
 * cleared.
 */
package com.pridetia.britishradio;

final class TrackInfoCallbackListener implements TrackInfoCallback
{	
	final Radio93351 radio;
	final AudioItem item;
	
	TrackInfoCallbackListener(Radio93351 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.dismissTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings rather than left from a previous track.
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
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.hideLeftPanels();
		radio.showDialog(2);
	}
}
