/*
 * Handles a finished track-info lookup for one audio item. It closes the progress dialog, fills
 * the activity's track-info fields from the result, then refreshes the view and opens dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93364$16 implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Remove the progress dialog.
        radio.removeDialog(3);
        // Runs before the assignments below, so the values set here replace whatever the reset
        // leaves.
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;

        // Copy the track details, or leave them empty.
        if (trackInfo != null)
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
        // Both branches leave the Shoutcast field blank, and the description always comes from the
        // item, not from the lookup.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshControls();
        radio.showDialog(2);
    }

    Radio93364$16(Radio93364 paramPlayerActivity, AudioItem paramAudioItem)
    {
        radio = paramPlayerActivity;
        item = paramAudioItem;
    }

    final Radio93364 radio;
    final AudioItem item;
}
