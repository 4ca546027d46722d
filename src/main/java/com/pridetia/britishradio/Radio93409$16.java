/*
 * Fills the radio's track info fields for the captured item and shows the info dialog. It removes
 * dialog 3, clears old state, takes title and description from the item and artist, album and year
 * from the result, then notifies listeners and shows dialog 2.
 */
package com.pridetia.britishradio;

// Referenced classes of package com.pridetia.britishradio:
//            TrackInfoCallback, TrackInfo, Radio93409, AudioItem

final class Radio93409$16
    implements TrackInfoCallback
{

    final Radio93409 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result leaves those fields as empty strings rather than null.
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
        radio.notifyTrackInfoChanged();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    Radio93409$16(Radio93409 radio93409, AudioItem audioitem)
    {
        radio = radio93409;
        item = audioitem;
    }
}
