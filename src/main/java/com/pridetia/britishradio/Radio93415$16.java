/*
 * Fills Radio93415's track info fields from a lookup result for one AudioItem. Title and
 * description come from the item; artist, album and year come from the result, or are left empty
 * when the result is null; the shoutcast text is always cleared. It then removes dialog 3,
 * refreshes the views and shows dialog 2, in that order.
 */
package com.pridetia.britishradio;

final class Radio93415$16
    implements com.pridetia.britishradio.TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoViews();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDisplay();
        radio.showDialog(2);
    }

    Radio93415$16(Radio93415 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    private final Radio93415 radio;
    private final AudioItem item;
}
