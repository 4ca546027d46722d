/*
 * Receives the outcome of a Shoutcast lookup for one audio item and forwards it to the owning
 * Radio93473: a resolved result goes to showTrackInfo, failure codes -3 and -1 store the failure
 * text in lastBadHtml, and other failure codes are ignored.
 */
package com.pridetia.britishradio;

   final class ResolveCallback implements ShoutcastInfoFetcher.ResultListener 
   	{
        final AudioItem item;
        final Radio93473 owner;

        ResolveCallback(Radio93473 radio93473, AudioItem audioitem)
            {
                owner = radio93473;
                item = audioitem;
        }
        @Override
        public final void onItemResolved(ShoutcastInfo shoutcastinfo)
        {
            owner.showTrackInfo(item, shoutcastinfo);
        }

        @Override
        public final void onFailure(String s, int i)
        {
            if(i == -3 || i == -1)
            {
                owner.lastBadHtml = s;
                return;
            }
        }
	}
