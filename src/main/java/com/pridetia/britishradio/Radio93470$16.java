/*
 * Fills the radio's track info fields from a lookup for one AudioItem, then removes dialog 3 and
 * shows dialog 2. The title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are blank when it is null, and the shoutcast field is always cleared
 * before access$5000 and access$5400 run.
 */
package com.pridetia.britishradio;

final class Radio93470$16 implements TrackInfoCallback
{
    final AudioItem item;
    final Radio93470 radio;

    Radio93470$16(final Radio93470 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio93470.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93470.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio93470.access$5400(radio);
        radio.showDialog(2);
    }
}
