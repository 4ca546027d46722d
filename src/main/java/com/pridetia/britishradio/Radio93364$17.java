/*
 * Shows the track-info dialog for an audio item using only its title and description, with artist,
 * album, year and Shoutcast left blank. These are the same steps the track-info callback takes for
 * a null result.
 */
package com.pridetia.britishradio;

final class  Radio93364$17 implements Runnable
{
    @Override
    public final void run()
    {
        // Remove the progress dialog.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshControls();
        radio.showDialog(2);
    }

    Radio93364$17(Radio93364 paramPlayerActivity, AudioItem paramAudioItem)
    {
        radio = paramPlayerActivity;
        item = paramAudioItem;
    }

    final Radio93364 radio;
    final AudioItem item;
}
