/*
 * Result listener bound to one radio and audio item: it passes a successful track result to
 * Radio93355.access$3100.
 */
package com.pridetia.britishradio;

final class Radio93355$15 implements TrackInfoLoader.ResultListener
{
	final Radio93355 radio;
	final AudioItem item;
	
	Radio93355$15(final Radio93355 radio, 
						  final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackResult trackResult)
	{
		Radio93355.access$3100(this.radio, this.item, trackResult);
	}
	
	@Override
	public final void onError(final String html, 
										final int errorCode)
	{
		// Only error codes -3 and -1 keep their HTML in lastBadHtml; other errors are ignored.
		if(errorCode == -3 ||
			errorCode == -1)
		{
			this.radio.lastBadHtml = html;
		}
	}
}
