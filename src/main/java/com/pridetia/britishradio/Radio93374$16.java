/*
 * Handles a TrackInfoCallback result for one AudioItem: it removes dialog 3, stops observing track
 * info, fills this$0's track-info fields from the item and the result, marks track info as shown,
 * starts observing again and shows dialog 2. A null TrackInfo leaves artist, album and year empty,
 * and the shoutcast text is always cleared.
 */
package com.pridetia.britishradio;

final class Radio93374$16
    implements TrackInfoCallback
{
    final Radio93374    this$0;
    final AudioItem     audioItem;

    @Override
    public final void onTrackInfo (TrackInfo trackInfo)
    {
        this$0.removeDialog (3);
        this$0.stopObservingTrackInfo ();
        this$0.trackInfoTitle = audioItem.title;
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.getIllustrationUriToUse ();
        this$0.showingTrackInfo = true;
        this$0.startObservingTrackInfo ();
        this$0.showDialog (2);
    }

    Radio93374$16
        (Radio93374 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }
}
