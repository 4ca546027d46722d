/*
 * Receives the result of a track info lookup for one AudioItem and passes it to the Radio93443
 * screen; on error it stores the URL, but only for codes -3 and -1.
 */
package com.pridetia.britishradio;

final class Radio93443$15 implements TrackInfoLoader.ResultListener
{
	private final Radio93443 parent;
	private final AudioItem item;
	
	Radio93443$15(Radio93443 paramRadio93443, AudioItem paramAudioItem)
	{
		this.parent = paramRadio93443;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onResult(TrackResult result)
	{
		this.parent.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int error)
	{
		// Any other error code leaves failedTrackInfoUrl unchanged.
		if ((error == -3) || (error == -1)) {
			this.parent.failedTrackInfoUrl = url;
		}
	}
}
