/*
 * Passes a track-info lookup result for one AudioItem to this$0.showTrackInfo; on failure it
 * stores the reason text in this$0.lastBadHtml, but only for error codes -3 and -1, and ignores
 * all other codes.
 */
package com.pridetia.britishradio;

final class Radio93374$15
    implements TrackInfoLoader.ResultListener
{
    final Radio93374           this$0;
    final AudioItem            audioItem;

    @Override
    public final void onResult (ShoutcastInfo shoutcastInfo)
    {
        this$0.showTrackInfo (audioItem, shoutcastInfo);
    }

    @Override
    public final void onError (String reason, int errorCode)
    {
        switch (errorCode)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = reason;
            break;
        }
    }

    Radio93374$15
        (Radio93374 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }
}
