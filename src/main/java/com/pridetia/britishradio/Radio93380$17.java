/*
 * Shows the track info dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast blank, in the same order of steps as the TrackInfoCallback handler.
 */
package com.pridetia.britishradio;

final class Radio93380$17 implements Runnable
{
   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      Radio93380.clearTrackInfo(this$0);
      this$0.trackInfoTitle = item.title;      
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      Radio93380.updateTrackInfoViews(this$0);
      this$0.showingTrackInfo = true;
      Radio93380.prepareTrackInfoDialog(this$0);
      this$0.showDialog(2);
   }

	final Radio93380 this$0;   final AudioItem item;
   Radio93380$17(Radio93380 activity, AudioItem audioItem)
   {
      this$0 = activity;
      item = audioItem;
   }
}
