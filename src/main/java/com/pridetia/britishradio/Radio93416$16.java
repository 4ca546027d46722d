/*
 * Fills the track-info fields of a Radio93416 from a TrackInfo and one audio item, then removes
 * dialog 3 and shows dialog 2. Title and description come from the item; artist, album and year
 * come from the TrackInfo, or become empty strings when it is null, and the shoutcast field is
 * always cleared. trackInfoAvailable is set only after the views are refreshed.
 */
package com.pridetia.britishradio;

final class Radio93416$16 implements TrackInfoCallback {

    Radio93416$16(Radio93416 radio93416, AudioItem audioitem)
    {
        super();
        outer = radio93416;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio93416.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio93416.refreshTrackInfoViews(outer);
        outer.trackInfoAvailable = true;
        Radio93416.hideTrackInfoLoading(outer);
        outer.showDialog(2);
    }

    final Radio93416 outer;
    final AudioItem item;
}
