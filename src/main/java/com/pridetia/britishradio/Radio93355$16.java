/*
 * Callback bound to one radio and audio item: it fills the radio's track-info fields and then
 * shows dialog 2, replacing dialog 3.
 */
package com.pridetia.britishradio;

final class Radio93355$16 implements TrackInfoCallback 
{
	final Radio93355 radio;
	final AudioItem item;
	
	Radio93355$16(final Radio93355 radio,
						   final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) 
	{
		this.radio.removeDialog(3);
		Radio93355.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		
		// With no track info, artist, album and year are blanked rather than kept, so the dialog
		// never shows another track's values.
		if(trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// The title and description always come from the item itself.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio93355.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio93355.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
