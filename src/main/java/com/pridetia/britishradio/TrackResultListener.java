package com.pridetia.britishradio;

/**
 * Forwards track info from the loader to the radio screen. The screen and the item are fixed when
 * the listener is created.
 */
final class TrackResultListener implements TrackInfoLoader.ResultListener
	// An instance of this class will be registered as a listener for track
	// info availability
{
	final Radio93246 radio;
	final AudioItem i;
		
	TrackResultListener(Radio93246 radio, AudioItem i)
	{
		this.radio = radio;
		this.i = i;
	}
		
	@Override
	public final void onTrackResult(ShoutcastInfo info)
	{
		Radio93246.showTrackInfo(radio, i, info);
	}
		

	/**
	 * Called when track data can't be obtained; keeps the text for
	 * error codes -3 and -1
	 * @param html the text returned with the failure
	 * @param errCode the error code provided by the callback
	 */
	@Override
	public final void onMetadataFailed(String html, int errCode)
	{
		// Only codes -3 and -1 keep the returned text. Every other failure code is ignored.
		switch (errCode)
		{
			default:
				break;
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
						
		}
	}
}
