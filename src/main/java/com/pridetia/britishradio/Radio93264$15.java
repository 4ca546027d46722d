/*
 * Result listener for a Radio93264 and an AudioItem: it passes received stream info on to
 * access$3100 and keeps the returned HTML only for error codes -3 and -1.
 */
package com.pridetia.britishradio;

final class Radio93264$15
	implements
		StreamMetadataTask.ResultListener
{
	final Radio93264 radio;
	final AudioItem item;
	
	Radio93264$15(
		Radio93264 player,
		AudioItem item )
	{
		radio = player;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived( ShoutcastInfo info )
	{
		Radio93264.access$3100(
			radio,
			item,
			info);
	}

	@Override
	public final void onError(
		String html, int errorCode )
	{
		if( errorCode == -3 || errorCode == -1 )
			radio.lastHtml = html;
	}
}
