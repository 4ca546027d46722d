/*
 * Shows track info for an AudioItem using only its title and description. It removes dialog 3,
 * calls access$5200 and access$5400, clears artist, album, year and Shoutcast text, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93412$17
	implements Runnable
{
	final Radio93412 outer;
	final AudioItem item;

	Radio93412$17(Radio93412 radio93412SomeHeader, AudioItem item)
	{
		outer = radio93412SomeHeader;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio93412.access$5200(outer);
		Radio93412.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio93412.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
