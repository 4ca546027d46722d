/*
 * Callback that fills the Radio93443 track info fields for one AudioItem, using artist, album and
 * year from the lookup when present and blank strings otherwise, then replaces dialog 3 with
 * dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93443$16 implements TrackInfoCallback
{
	private final Radio93443 parent;
	private final AudioItem item;
	
	Radio93443$16(Radio93443 paramRadio93443, AudioItem paramAudioItem)
	{
		this.parent = paramRadio93443;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.parent.removeDialog(3);
		
		// Fields are cleared before being set, so no value from an earlier track remains.
		this.parent.clearTrackInfo();
		this.parent.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.parent.trackInfoArtist = trackInfo.artist;
			this.parent.trackInfoAlbum = trackInfo.album;
			this.parent.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.parent.trackInfoArtist = "";
			this.parent.trackInfoAlbum = "";
			this.parent.trackInfoYear = "";
		}
		this.parent.trackInfoShoutcast = "";
		this.parent.trackInfoDescription = this.item.description;
		this.parent.refreshTrackInfoViews();
		// The flag and fields are set before prepareTrackInfo and showDialog(2), so the dialog is
		// built from this item's data.
		this.parent.showingTrackInfo = true;
		this.parent.prepareTrackInfo();
		this.parent.showDialog(2);
	}
}
