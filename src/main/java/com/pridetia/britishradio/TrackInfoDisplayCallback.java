/*
 * Callback that shows the result of a track-info lookup. It removes dialog 3 and cancels the
 * lookup, then fills artist, album and year from the TrackInfo, or with empty strings when the
 * result is null, before building the text and showing dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoDisplayCallback implements TrackInfoCallback
{
    final Radio93410 radio;
    final AudioItem item;

    TrackInfoDisplayCallback(Radio93410 radioinstance, AudioItem audiotrackobject)
    {
        radio = radioinstance;
        item = audiotrackobject;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfoobject)
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoLookup();
        radio.trackInfoTitle = item.title;
        if(trackinfoobject != null)
        {
            radio.trackInfoArtist = trackinfoobject.artist;
            radio.trackInfoAlbum = trackinfoobject.album;
            radio.trackInfoYear = trackinfoobject.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, because this path fills in only TrackInfo data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.buildTrackInfoText();
        radio.showingTrackInfo = true;
        radio.refreshControls();
        radio.showDialog(2);
    }
}
