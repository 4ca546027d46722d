/*
 * Links one AudioItem's HTTPGetRawJSONTask to Radio93447: a result goes to showTrackInfoFor, while
 * an error only records the returned HTML on the radio.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements HTTPGetRawJSONTask.Listener
{
	final Radio93447 radio;
    final AudioItem item;
    
    TrackInfoResultListener(Radio93447 radio,
    	AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onResult(TrackInfoJSON trackInfoJSON)
	{
		Radio93447.showTrackInfoFor(radio, item,
				trackInfoJSON);
	}

	@Override
	public final void onError(String lastHTML,
		int httpErrorCode)
    {
    	// Other codes leave lastBadHtml unchanged, and nothing is shown from here for any error.
    	if ((httpErrorCode == -3) ||
			(httpErrorCode == -1))
    	{
    		radio.lastBadHtml = lastHTML;
    	}
		
    }
}
