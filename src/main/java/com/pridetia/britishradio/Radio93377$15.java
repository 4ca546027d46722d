/*
 * Forwards a track info lookup result for one captured AudioItem to its owning Radio93377, and
 * keeps the error text only for status codes -3 and -1.
 */
package com.pridetia.britishradio;

final class Radio93377$15 implements TrackInfoLoader.ResultListener
{
	final Radio93377 owner;
	final AudioItem item;

	Radio93377$15(Radio93377 radio1, AudioItem audioitem)
	{
		super();
		owner = radio1;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		owner.onGetShoutcastInfo(item, result);
	}

	@Override
	public final void onError(String result, int m_status)
	{
		// Only error codes -3 and -1 keep the returned text.
		if (m_status != -3 && m_status != -1)
			return;
		owner.lastBadHtml = result;
	}

}
