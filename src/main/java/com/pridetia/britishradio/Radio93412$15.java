/*
 * Forwards loaded Shoutcast info, with the held AudioItem, to Radio93412.access$3100; on failure
 * it stores the URL in outer.lastFailedUrl only for error codes -3 and -1 and ignores all other
 * codes.
 */
package com.pridetia.britishradio;

final class Radio93412$15
	implements TrackInfoLoader.ResultListener
{
	final Radio93412 outer;
	final AudioItem item;

	Radio93412$15(Radio93412 radio93412SomeHeader, AudioItem item)
	{
		outer = radio93412SomeHeader;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo info)
	{
		Radio93412.access$3100(outer, item, info);
	}

	@Override
	public final void onTrackInfoFailed(String url, int errorCode)
	{
		switch (errorCode)
		{
		case -3: 
		case -1: 
			outer.lastFailedUrl = url;
			break;

		default:
			return;
		}
	}
}
