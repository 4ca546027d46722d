/*
 * Receives a TrackInfo for one AudioItem and fills the Radio93447 track info fields, taking title
 * and description from the item and artist, album and year from the result, then replaces the
 * loading dialog (3) with the track info dialog (2).
 */
package com.pridetia.britishradio;

final class TrackInfoCallbackHandler implements
	TrackInfoCallback
{
	final Radio93447 radio;
    final AudioItem item;
    
    TrackInfoCallbackHandler(Radio93447 radio,
    	AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo (TrackInfo currentTrackInfo)
	{
		// dialog 3: loading track info
		radio.removeDialog(3);
			
		Radio93447.resetTrackInfoView(radio);
		radio.trackInfoTitle = item.title;
		// A null result gives empty strings, so none of the three fields keeps an earlier track's
		// value.
		if (currentTrackInfo != null)
		{
			radio.trackInfoArtist =
				currentTrackInfo.artist;
			radio.trackInfoAlbum =
				currentTrackInfo.album;
			radio.trackInfoYear =
				currentTrackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription =
			item.description;
		
		Radio93447.refreshTrackInfoText(radio);
		radio.showingTrackInfo = true;
		Radio93447.prepareTrackInfoDialog(radio);
		// dialog 2: track info
		radio.showDialog(2);
	}
}
