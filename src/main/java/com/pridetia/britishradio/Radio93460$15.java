/*
 * Relays a track-info lookup result for one audio item back to the radio through its static
 * helper.
 */
package com.pridetia.britishradio;

final class Radio93460$15 implements TrackInfoLoader.ResultListener
{
	final Radio93460 radio;
	final AudioItem item;

	Radio93460$15(Radio93460 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		Radio93460.access$3100(radio, item, result);
	}

	@Override
	public final void onError(String html, int errorId)
	{
		// Other error ids are dropped; only these two store the HTML on the radio.
		if ((errorId == -3)
				|| (errorId == -1))
		{
			radio.lastBadHtml = html;
		}
	}
}
