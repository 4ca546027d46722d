/*
 * Fills the owning Radio93366's track info fields when track info arrives, removing dialog id 3
 * first and showing dialog id 2 last. The title and description always come from the audio item;
 * artist, album and year come from the loaded info, or are blank when it is null, and the
 * Shoutcast field is always cleared.
 */
package com.pridetia.britishradio;

/**
 * Shows the track info dialog once track info has been loaded.
 */
final class Radio93366$16 implements TrackInfoCallback {
    final Radio93366 outer;
    final AudioItem item;

    Radio93366$16(Radio93366
                                                                   MainActivity, AudioItem audioitem)
    {
        this.outer = MainActivity;
        this.item = audioitem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Radio93366.access$5200(outer);

        outer.trackInfoTitle = item.title;
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio93366.access$5000(outer);
        outer.trackInfoShowing = true;
        Radio93366.access$5400(outer);
        outer.showDialog(2);
    }
}
