/*
 * Runnable that shows track info for its item using only the title and description, with artist,
 * album, year and shoutcast blanked, after removing dialog 3 and before showing dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93474$17 implements Runnable
{
	final AudioItem item;
	final Radio93474 radio;
	
	
	Radio93474$17(final Radio93474 radio, final AudioItem item)
	{
		this.radio = radio;
		
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		
		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.populateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.updateTrackInfoLayout();

		radio.showDialog(2);
		
	}
	
}
