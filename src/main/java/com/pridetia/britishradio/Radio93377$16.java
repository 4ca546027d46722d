/*
 * Fills the owner's track info fields from one AudioItem and a lookup result, caches them, then
 * swaps dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93377$16 implements TrackInfoCallback
{
	final Radio93377 owner;
	final AudioItem item;

	Radio93377$16(Radio93377 radio1, AudioItem audioitem)
	{
		super();
		owner = radio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			// A null result still opens the dialog, with artist, album and year set to empty
			// strings.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.cacheTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
