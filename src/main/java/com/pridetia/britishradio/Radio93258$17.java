/*
 * Runnable that fills the activity's track-info fields without looked-up data: artist, album, year
 * and shoutcast are emptied, title and description come from the track, and dialog 3 gives way to
 * dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93258$17 implements Runnable
{
	final /* synthetic */ Radio93258 this$0; 
	final /* synthetic */ AudioItem val$track;

	Radio93258$17(Radio93258 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$track = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio93258.clearTrackInfo(this$0);
		this$0.trackInfoTitle = val$track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;
		Radio93258.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		Radio93258.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
