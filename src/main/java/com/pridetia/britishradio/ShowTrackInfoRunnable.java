/*
 * Fills the Radio93246 activity's track-info fields with only the item's title and description,
 * blanking artist, album, year and shoutcast, then refreshes the views and shows dialog 2 in place
 * of dialog 3.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio93246 radio;
	final AudioItem item;
		
	ShowTrackInfoRunnable(Radio93246 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio93246.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio93246.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio93246.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
