/*
 * Callback that turns a track-info result for one AudioItem into the track info dialog. It removes
 * dialog 3, fills the activity's trackInfo fields from the item and the result, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93241$16 implements TrackInfoCallback
{
    final Radio93241 radio;
    final AudioItem item;

    Radio93241$16(Radio93241 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio93241.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year instead of leaving values from an
        // earlier item.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93241.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio93241.access$5400(radio);
        radio.showDialog(2);
    }
}
