/*
 * Fills the Radio93465 track-info fields for one AudioItem when a TrackInfoCallback answers, then
 * removes dialog 3 and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93465$16
    implements TrackInfoCallback
{

    Radio93465$16(Radio93465 radio93465, AudioItem audioitem)
    {
        radio = radio93465;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Title and description always come from the item; artist, album and year come from the
        // TrackInfo, or become empty strings when it is null, and the Shoutcast field is always
        // cleared.
        if(trackinfo != null)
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
        radio.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio93465 radio;
    private final AudioItem item;
}
