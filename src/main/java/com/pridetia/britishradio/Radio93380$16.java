/*
 * Fills the activity's track info fields for one AudioItem and shows the track info dialog. Title
 * and description always come from the item; artist, album and year come from trackInfo, or are
 * blanked when it is null.
 */
package com.pridetia.britishradio;

final class Radio93380$16 implements TrackInfoCallback
{
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
	      this$0.removeDialog(3);
	      Radio93380.clearTrackInfo(this$0);
	      this$0.trackInfoTitle = item.title;	      
	      if (trackInfo != null) {
		      this$0.trackInfoArtist = trackInfo.artist;
		      this$0.trackInfoAlbum = trackInfo.album;
		      this$0.trackInfoYear = trackInfo.year;
	      }
	      else {
		      this$0.trackInfoArtist = "";
		      this$0.trackInfoAlbum = "";
		      this$0.trackInfoYear = "";
	      }
	      this$0.trackInfoShoutcast = "";
	      this$0.trackInfoDescription = item.description;
	      
	      // Fields are set before the views refresh, and the dialog is prepared before
	      // showDialog(2) displays it.
	      Radio93380.updateTrackInfoViews(this$0);
	      this$0.showingTrackInfo = true;
	      Radio93380.prepareTrackInfoDialog(this$0);
	      this$0.showDialog(2);
   }

	final Radio93380 this$0;   final AudioItem item;
   Radio93380$16(Radio93380 activity, AudioItem audioItem)
   {
      this$0 = activity;
      item = audioItem;
   }
}
