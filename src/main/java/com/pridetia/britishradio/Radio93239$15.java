/*
 * Forwards track-info loader results for one audio item to the activity. Shoutcast info goes to
 * onGotShoutcastInfo, and for response codes -3 or -1 the error HTML is kept in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93239$15 implements TrackInfoLoader.ResultListener
{
	final Radio93239 radio;
	final AudioItem item;

	Radio93239$15(Radio93239 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		radio.onGotShoutcastInfo(item, shoutcastinfo);
	}

	@Override
	public final void onStreamError(String html, int responseCode)
	{
		if (responseCode == -3 || responseCode == -1)
			radio.lastBadHtml = html;
	}
}
