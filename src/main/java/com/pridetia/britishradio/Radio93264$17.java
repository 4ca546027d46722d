/*
 * Runnable that removes dialog 3, takes only the title and description from the AudioItem, blanks
 * the other trackInfo fields, marks track info as showing, and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93264$17
	implements
		Runnable
{
	final Radio93264 radio;
	final AudioItem item;
	
	Radio93264$17(
		Radio93264 player,
		AudioItem item )
	{
		radio = player;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio93264.access$5200(radio);
		Radio93264.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio93264.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
