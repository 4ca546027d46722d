/*
 * Receives a TrackInfo lookup result and shows it in the track-info dialog, following the same
 * steps as ShowEmptyTrackInfoTask but filling artist, album and year from the result.
 */
package com.pridetia.britishradio;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio93387 radio;
    final AudioItem item;

    TrackInfoReadyCallback(Radio93387 radio93387, AudioItem audioitem)
    {
        radio = radio93387;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo startupData)
    {
        radio.removeDialog(3);
        Radio93387.stopTrackInfoLookup(radio);
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, which gives the same text as
        // ShowEmptyTrackInfoTask.
        if(startupData != null)
        {
            radio.trackInfoArtist = startupData.artist;
            radio.trackInfoAlbum = startupData.album;
            radio.trackInfoYear = startupData.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is cleared on this path, and title and description come from the item
        // rather than from the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93387.updateTrackInfoText(radio);
        radio.showingTrackInfo = true;
        Radio93387.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
