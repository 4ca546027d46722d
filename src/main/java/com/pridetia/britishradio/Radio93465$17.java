/*
 * Runnable that shows track info for one AudioItem with no looked-up details: title and
 * description come from the item, and the artist, album, year and Shoutcast fields are cleared.
 * Unlike Radio93465$16 it calls access$5400 before setting the fields.
 */
package com.pridetia.britishradio;

final class Radio93465$17
    implements Runnable
{

    Radio93465$17(Radio93465 radio93465, AudioItem audioitem)
    {
        radio = radio93465;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.access$5200(radio);
        radio.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio93465 radio;
    private final AudioItem item;
}
