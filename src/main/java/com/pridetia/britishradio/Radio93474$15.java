/*
 * Forwards track results for its item to the radio screen, and for failure reasons -3 and -1 keeps
 * the returned HTML in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93474$15 implements TrackInfoLoader.ResultListener
{
	final AudioItem item;
	final Radio93474 radio;
		
	Radio93474$15(final Radio93474 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackResult result)
	{
		radio.showTrackInfo(item,result);
	}

	
	@Override
	public final void onLoadFailed(String html, int reason)
	{
		switch(reason)
		{
		case -3:
		case -1:
			radio.lastBadHtml = html;
			
			break;

		default:
			break;
		}
	}
	
}
