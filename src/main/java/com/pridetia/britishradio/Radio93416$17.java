/*
 * Shows the track-info dialog with only the item's title and description, setting artist, album,
 * year and shoutcast to empty strings. It uses the same order of steps as Radio93416$16, except
 * that the loading indicator is hidden before the fields are filled.
 */
package com.pridetia.britishradio;

final class Radio93416$17 implements Runnable {

    Radio93416$17(Radio93416 radio93416, AudioItem audioitem)
    {
        super();
        outer = radio93416;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio93416.clearTrackInfoState(outer);
        Radio93416.hideTrackInfoLoading(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio93416.refreshTrackInfoViews(outer);
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }

    final Radio93416 outer;
    final AudioItem item;
}
