/*
 * Runnable that shows the owning Radio93366's track info dialog (id 2) with only what the audio
 * item itself holds: title and description, with the artist, album, year and Shoutcast fields
 * blank. Dialog id 3 is removed first; unlike Radio93366$16, access$5400 runs before the fields
 * are set.
 */
package com.pridetia.britishradio;

/**
 * Shows the track info dialog without loaded track info.
 */
final class Radio93366$17 implements Runnable {
    final Radio93366 outer;
    final AudioItem item;

    Radio93366$17(Radio93366
                                                                   MainActivity, AudioItem audioitem)
    {
        this.outer = MainActivity;
        this.item = audioitem;
    }
    /**
     * Set empty values for the track info fields
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio93366.access$5200(outer);

        Radio93366.access$5400(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio93366.access$5000(outer);
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
