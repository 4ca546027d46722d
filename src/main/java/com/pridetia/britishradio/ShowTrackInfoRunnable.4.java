/*
 * Runnable that shows track info for an AudioItem using only the item itself: it removes dialog 3,
 * fills the activity's track-info fields from the item's title and description, and then shows
 * dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable
{
      ShowTrackInfoRunnable(final Radio93356 activity, final AudioItem item)
      {
         this.outer = activity;
         this.item = item;
      }
      
      @Override
      final public void run()
      {
         outer.removeDialog(3);
         Radio93356.access$5200(outer);
         Radio93356.access$5400(outer);
         // Artist, album, year and shoutcast are cleared rather than left alone, so values set for
         // an earlier track are not shown with this one.
         outer.trackInfoTitle = item.title;
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = item.description;
         Radio93356.access$5000(outer);
         outer.showingTrackInfo = true;
         outer.showDialog(2);
      }
      
      final private Radio93356  outer;
      final private AudioItem item;
   }
