/*
 * Track-info callback for one AudioItem that removes dialog 3, fills the outer Radio93412's
 * trackInfo fields and then shows dialog 2. Title and description always come from the item, and
 * the Shoutcast field is always cleared. Artist, album and year come from the result, or are empty
 * strings when the result is null.
 */
package com.pridetia.britishradio;

final class Radio93412$16
	implements TrackInfoCallback
{
	final Radio93412 outer;
	final AudioItem item;

	Radio93412$16(Radio93412 radio93412SomeHeader, AudioItem item)
	{
		outer = radio93412SomeHeader;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		outer.removeDialog(3);
		Radio93412.access$5200(outer);
		outer.trackInfoTitle = item.title;
		if (result != null)
		{
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio93412.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio93412.access$5400(outer);
		outer.showDialog(2);
	}
}
