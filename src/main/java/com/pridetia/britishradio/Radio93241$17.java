/*
 * Runnable that shows dialog 2 for one item using only its title and description, after removing
 * dialog 3.
 */
package com.pridetia.britishradio;

final class Radio93241$17
    implements Runnable
{

    final Radio93241 radio;
    final AudioItem item;

    Radio93241$17(Radio93241 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio93241.access$5200(radio);
        Radio93241.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Blank strings replace any artist, album, year or Shoutcast text left from an earlier
        // item.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93241.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
