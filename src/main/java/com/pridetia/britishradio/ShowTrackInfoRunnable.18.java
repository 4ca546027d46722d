/*
 * Shows the track info dialog using only the item's own title and description. It first removes
 * dialog 3 and cancels any pending track info request, blanks the artist, album, year and
 * Shoutcast fields, rebuilds the text, then shows dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable
	implements Runnable
{
	
	ShowTrackInfoRunnable(Radio93448 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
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
