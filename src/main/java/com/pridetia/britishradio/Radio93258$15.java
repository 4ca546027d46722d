/*
 * Result listener tied to a Radio93258 activity and one track: a result shows that track's info,
 * error codes -3 and -1 store the text in lastBadHtml, and other codes are ignored.
 */
package com.pridetia.britishradio;

final class Radio93258$15 implements TrackInfoLoader.ResultListener
{
	final /* synthetic */ Radio93258 this$0;
	final /* synthetic */ AudioItem val$track;

	Radio93258$15(Radio93258 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$track = audioitem;
	}

	@Override
	public final void onTrackResult(TrackResult result)
	{
		this$0.showTrackInfo(val$track, result);
	}

	@Override
	public final void onError(String text, int code)
	{
		switch (code)
		{
			default:
				break;

			case -3:
			case -1:
				this$0.lastBadHtml = text;
				break;
		}
	}
}
