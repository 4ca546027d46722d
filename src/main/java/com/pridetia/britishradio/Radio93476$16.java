/*
 * Fills the Radio93476 track info fields for the captured AudioItem from a lookup, then shows
 * dialog 2 after removing dialog 3.
 */
package com.pridetia.britishradio;

final class Radio93476$16
    implements TrackInfoCallback
{

    final Radio93476 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio93476.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still shows the dialog, with artist, album and year set to empty
        // strings so no values from an earlier lookup remain.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches, and title and description always come
        // from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio93476.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio93476.access$5400(this$0);
        this$0.showDialog(2);
    }

    Radio93476$16(Radio93476 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
