/*
 * Runnable that shows track info for one AudioItem using only its title and description. It clears
 * the artist, album, year and shoutcast fields, then calls showDialog(2) after removeDialog(3).
 */
package com.pridetia.britishradio;

final class Radio93467$17
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio93467.access$5200(owner);
        // Here access$5400 runs before the fields are filled.
        Radio93467.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio93467.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

	final Radio93467 owner;
    final AudioItem item;
    Radio93467$17(Radio93467 radio93467, AudioItem audioitem)
    {
        owner = radio93467;
        item = audioitem;
    }
}
