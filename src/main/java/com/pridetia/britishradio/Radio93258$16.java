/*
 * Callback that fills the activity's track-info fields from the given track and the looked-up
 * TrackInfo, then refreshes them, prepares the dialog and swaps dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93258$16 implements TrackInfoCallback
{
	final /* synthetic */ Radio93258 this$0;
	final /* synthetic */ AudioItem val$track;

	Radio93258$16(Radio93258 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Radio93258.clearTrackInfo(this$0);

		// Title and description always come from the track; only artist, album and year depend on
		// trackInfo, and they become empty strings when it is null.
		this$0.trackInfoTitle = val$track.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;

		// The fields are refreshed before the dialog is prepared.
		Radio93258.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		Radio93258.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
