/*
 * Sends TrackInfoFetcher results to Radio93351. A finished result goes to showTrackResult together
 * with the AudioItem, while an error only records HTML.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener
{
	final Radio93351 radio;
	final AudioItem item;
	
	TrackInfoResultListener(Radio93351 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * For error codes -3 and -1, remembers the HTML that produced the failure.
	 */
	@Override
	public final void onError(String html, int error)
	{
		// Any other error code matches no case, so lastBadHtml keeps its previous value.
		switch(error)
		{
			case -3:
			case -1:
			{
				radio.lastBadHtml = html;
				break;
			}
		}
	}
	
	@Override
	public final void onFinished(TrackResult result)
	{
		radio.showTrackResult(item, result);
	}

}
