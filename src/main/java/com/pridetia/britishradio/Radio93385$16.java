/*
 * Callback that fills the Radio93385 track-info fields from a TrackInfo, takes the title and
 * description from the AudioItem, and then sets showingTrackInfo and shows dialog 2 after removing
 * dialog 3.
 */
package com.pridetia.britishradio;

final class Radio93385$16
    implements TrackInfoCallback
{

    final Radio93385 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio93385.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with only the title and description filled and the
        // other fields set to empty strings.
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
        Radio93385.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio93385.access$5400(radio);
        radio.showDialog(2);
    }

    Radio93385$16(Radio93385 radio93385, AudioItem audioitem)
    {
        radio = radio93385;
        item = audioitem;
    }
}
