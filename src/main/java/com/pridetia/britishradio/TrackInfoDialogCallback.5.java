/*
 * Handles the result of a track info request. It fills artist, album and year from the result, or
 * blanks them when there is no result, and takes the title and description from the item. It then
 * clears the Shoutcast field, rebuilds the text and shows dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	
	TrackInfoDialogCallback(Radio93448 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing just the item's title and description.
		if (trackInfo != null)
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
		radio.trackInfoDescription = item.description;
		radio.buildTrackInfoText();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoState();
		radio.showDialog(2);
	}
	
	final Radio93448 radio;
	final AudioItem item;
}
