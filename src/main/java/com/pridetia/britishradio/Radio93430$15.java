/*
 * Forwards parsed ShoutcastInfo for the captured item to showTrackInfo on the captured Radio93430;
 * for result codes -3 and -1 the raw HTML is kept in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93430$15
	implements TrackInfoLoader.ResultListener
{
	final Radio93430 radio;

	final AudioItem item;

	Radio93430$15(Radio93430 radio, AudioItem audioItem)
	{
		this.radio = radio;

		this.item = audioItem;
	}

	@Override
	public final void a(ShoutcastInfo info)
	{
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void a(String html, int resultCode)
	{

		switch (resultCode)
		{
		case -3:
		case -1:
			this.radio.lastBadHtml = html;
			break;

		default:
			break;
		}
	}
}
