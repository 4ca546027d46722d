/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, with
 * artist, album, year and shoutcast blank. Unlike Radio93470$16, it calls access$5400 before
 * setting the fields instead of after.
 */
package com.pridetia.britishradio;

final class Radio93470$17 implements Runnable
{
    final AudioItem item;
    final Radio93470 radio;

    Radio93470$17(final Radio93470 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio93470.access$5200(radio);
        Radio93470.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93470.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
