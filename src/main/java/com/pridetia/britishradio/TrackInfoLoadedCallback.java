/*
 * Callback that takes the result of a track-info lookup for one AudioItem, copies it into the
 * activity's track-info fields, flags the activity as showing track info and shows dialog 2. Title
 * and description always come from the item given at construction; artist, album and year come
 * from the TrackInfo when one is passed.
 */
package com.pridetia.britishradio;

final class TrackInfoLoadedCallback implements com.pridetia.britishradio.TrackInfoCallback
{
      TrackInfoLoadedCallback(final Radio93356 outer, final AudioItem item)
      {
         this.outer = outer;
         this.item = item;
      }

      @Override
      final public void onTrackInfo(final com.pridetia.britishradio.TrackInfo inf)
      {
         outer.removeDialog(3);

         Radio93356.access$5200(outer);

         outer.trackInfoTitle = item.title;
         if (inf != null) // null: no details found, show empty fields
         {
            outer.trackInfoArtist = inf.artist;
            outer.trackInfoAlbum  = inf.album;
            outer.trackInfoYear   = inf.year;
         }
         else
         {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum  = "";
            outer.trackInfoYear   = "";
         }
         // The shoutcast field is cleared on both paths; only artist, album and year depend on
         // inf.
         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = item.description;

         Radio93356.access$5000(outer);

         outer.showingTrackInfo = true;
         Radio93356.access$5400(outer);
         outer.showDialog(2);
      }
      
      final private com.pridetia.britishradio.Radio93356 outer;
      final private com.pridetia.britishradio.AudioItem item;
   }
