/*
 * Receives the outcome of a ShoutcastInfoFetcher request for one AudioItem: a result is shown
 * through radio.showTrackInfo, error codes -3 and -1 keep the error text in radio.lastBadHtml, and
 * all other codes are ignored.
 */
package com.pridetia.britishradio;

final class Radio93393$15 implements com.pridetia.britishradio.ShoutcastInfoFetcher.ResultListener 
{

	final com.pridetia.britishradio.Radio93393 radio;
	final com.pridetia.britishradio.AudioItem audioItem;
	Radio93393$15(com.pridetia.britishradio.Radio93393 radio, com.pridetia.britishradio.AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
		
	}

	@Override
	public final void onResult(com.pridetia.britishradio.ShoutcastInfo shoutcastInfo)
	{
		radio.showTrackInfo(audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch(i)
		{
		default:
			return;

		case -3: 
		case -1: 
			radio.lastBadHtml = s;
			break;
		}
	}
}
