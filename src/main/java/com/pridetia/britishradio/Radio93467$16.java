/*
 * Callback that fills the owner's track-info fields for one AudioItem, then calls showDialog(2)
 * after removeDialog(3). Title and description always come from the item. Artist, album and year
 * come from the TrackInfo, or become empty strings when it is null.
 */
package com.pridetia.britishradio;

// Referenced from: Radio93467
final class Radio93467$16 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio93467.access$5200(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio93467.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio93467.access$5400(owner);
        owner.showDialog(2);
    }

	final Radio93467 owner;
	final AudioItem item;
    Radio93467$16(Radio93467 radio93467, AudioItem audioitem)
    {
        owner = radio93467;
        item = audioitem;
    }
}
