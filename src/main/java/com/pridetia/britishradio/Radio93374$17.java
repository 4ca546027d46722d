/*
 * Runnable that shows dialog 2 for an AudioItem with only its title and description: it removes
 * dialog 3, restarts track-info observation, clears the artist, album, year and shoutcast fields,
 * and marks track info as shown. Unlike the callback path, observation restarts here before the
 * fields are filled.
 */
package com.pridetia.britishradio;

final class Radio93374$17
    implements Runnable
{
    final Radio93374           this$0;
    final AudioItem            audioItem;

    @Override
    public final void run ()
    {
        this$0.removeDialog (3);
        this$0.stopObservingTrackInfo ();
        this$0.startObservingTrackInfo ();
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.getIllustrationUriToUse ();
        this$0.showingTrackInfo = true;
        this$0.showDialog (2);
    }

    Radio93374$17
        (Radio93374 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }
}
