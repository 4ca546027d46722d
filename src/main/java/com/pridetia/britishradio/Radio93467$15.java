/*
 * Listener that passes stream metadata for one AudioItem to the owner's showTrackInfo; on failure
 * codes -3 or -1 it keeps the failure text in owner.lastBadHtml.
 */
package com.pridetia.britishradio;

// Referenced from: Radio93467
final class Radio93467$15 implements StreamMetadataTask.ResultListener
{

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

	final Radio93467 owner;
	final AudioItem item;
    Radio93467$15(Radio93467 radio93467, AudioItem audioitem)
    {
        owner = radio93467;
        item = audioitem;
    }
   

    @Override
    public final void onFailure(String s, int i)
    {
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
