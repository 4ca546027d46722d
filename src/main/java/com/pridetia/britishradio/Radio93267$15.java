package com.pridetia.britishradio;

/**
 * Class to handle results to user requesting information on the current track
 */
final class Radio93267$15 implements TrackInfoLoader.ResultListener
{
	final Radio93267 radio;
	final AudioItem track;
	
	Radio93267$15(Radio93267 radio, AudioItem item) 
	{
		this.radio = radio;
		this.track = item;
	}

	/**
	 * Shows the dialog for the track this listener was created for.
	 */
	@Override
	public final void onTrackResult(TrackResult result) 
	{
		radio.showTrackInfoDialog(track, result);
	}

	@Override
	public final void onError(String badHtml, int errorCode) 
	{
		// Only codes -3 and -1 keep the HTML; other errors are ignored.
		switch (errorCode)
		{
		case -3:
		case -1: radio.lastBadHtml = badHtml;
			break;
		}
	}
}
