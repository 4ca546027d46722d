/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the AudioItem's title and
 * description, setting the artist, album, year and shoutcast fields to empty strings.
 */
package com.pridetia.britishradio;

final class Radio93385$17
    implements Runnable
{

    final Radio93385 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio93385.access$5200(radio);
        // Here access$5400 runs before the fields are set, while in Radio93385$16 it runs after.
        Radio93385.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93385.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio93385$17(Radio93385 radio93385, AudioItem audioitem)
    {
        radio = radio93385;
        item = audioitem;
    }
}
