/*
 * Passes fetched Shoutcast info, together with its item, to the radio for display. On an error it
 * keeps the bad HTML only for result codes -3 and -1 and ignores every other code.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements ShoutcastInfoFetcher.ResultListener
{
	
	TrackInfoResultListener(Radio93448 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfo(ShoutcastInfo info)
	{
		radio.showShoutcastInfo(item, info);
	}
	
	@Override
	public final void onError(String badHtml, int result)
	{
		boolean errorParsing = false;
		switch (result)
		{
		case -3:
		case -1:
			errorParsing = true;
			break;
		}
		
		if (!errorParsing)
		{
			return;
		}
		radio.lastBadHtml = badHtml;
	}
	
	final Radio93448 radio;
	final AudioItem item;
}
