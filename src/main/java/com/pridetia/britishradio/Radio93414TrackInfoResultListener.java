/*
 * Hands each lookup result to the radio for display.
 */
package com.pridetia.britishradio;

final class Radio93414TrackInfoResultListener implements TrackInfoLoader.ResultListener
{
	final Radio93414 radio;
	final AudioItem item;
	Radio93414TrackInfoResultListener(Radio93414 radio, AudioItem item)
	{
		this.radio = radio;
		this.item  = item;
	}
	
	@Override
	public final void onResult(TrackResult trackInfoResult)
	{
		radio.showTrackInfo(item, trackInfoResult);
	}
	
	@Override
	public final void onResponse(String trackData, int trackResult)
	{
		switch (trackResult)
		{
			// Only codes -1 and -3 store the raw response text in lastBadHtml; other codes leave
			// it unchanged.
			case -1:
			case -3:
				radio.lastBadHtml = trackData;
				break;
		}
	}
}
