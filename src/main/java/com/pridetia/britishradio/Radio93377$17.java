/*
 * Runnable that opens the track info dialog for one AudioItem from its title and description
 * alone, replacing dialog 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93377$17 implements Runnable
{
	final Radio93377 owner;
	final AudioItem item;

	Radio93377$17(Radio93377 radio1, AudioItem audioitem)
	{
		super();
		owner = radio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// No lookup result is used here, so these fields stay empty.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.cacheTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
