/*
 * Runnable that shows track info for one AudioItem using only its title and description, leaving
 * the artist, album, year and Shoutcast fields blank, with the same dialog steps as the callback.
 */
package com.pridetia.britishradio;

final class Radio93443$17 implements Runnable
{
	private final Radio93443 parent;
	private final AudioItem item;
	
	Radio93443$17(Radio93443 paramRadio93443, AudioItem paramAudioItem)
	{
		this.parent = paramRadio93443;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		this.parent.removeDialog(3);
		
		this.parent.clearTrackInfo();
		this.parent.trackInfoTitle = this.item.title;
		this.parent.trackInfoArtist = "";
		this.parent.trackInfoAlbum = "";
		this.parent.trackInfoYear = "";
		this.parent.trackInfoShoutcast = "";
		this.parent.trackInfoDescription = this.item.description;
		this.parent.refreshTrackInfoViews();
		this.parent.showingTrackInfo = true;
		this.parent.prepareTrackInfo();
		this.parent.showDialog(2);
	}
}
