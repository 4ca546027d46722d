/*
 * Fills in and shows track info for one audio item when a TrackInfo lookup returns. The title and
 * description come from the item, and the artist, album and year come from the result. As in
 * ShowTrackInfoRunnable, dialog 3 is removed first and dialog 2 is shown last.
 */
package com.pridetia.britishradio;

final class TrackInfoCallbackListener implements TrackInfoCallback
{
    final Radio93419 radio;
    final AudioItem item;

    TrackInfoCallbackListener( Radio93419 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        radio.removeDialog(3);

        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result is shown as empty artist, album and year instead of failing.
        if ( trackInfo != null )
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();
        radio.showingTrackInfo = true;
        // Refreshed after showingTrackInfo is set.
        radio.refreshTrackInfoDisplay();

        radio.showDialog(2);
    }
}
