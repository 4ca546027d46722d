/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description;
 * every other track-info field is set to an empty string.
 */
package com.pridetia.britishradio;

final class Radio93355$17 implements Runnable
{
	final Radio93355 radio;
	final AudioItem item;
	
	Radio93355$17(final Radio93355 radio, 
						   final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio93355.access$5200(this.radio);
		Radio93355.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio93355.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
