/*
 * Shows dialog 2 for the captured AudioItem with only its title and description, setting artist,
 * album, year and shoutcast to empty strings, after removing dialog 3.
 */
package com.pridetia.britishradio;

final class Radio93476$17
    implements Runnable
{

    final Radio93476 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio93476.access$5200(this$0);
        // Unlike the callback in Radio93476$16, access$5400 runs here before the fields are set.
        Radio93476.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio93476.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio93476$17(Radio93476 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
