/*
 * Handles a track-info result for one audio item: it closes dialog 3, stops the timer, fills the
 * activity's track fields from the item and the result, then shows dialog 2. A null result clears
 * artist, album and year to empty strings rather than leaving the previous track's values.
 */
package com.pridetia.britishradio;

final class Radio93239$16 implements TrackInfoCallback
{
  final Radio93239 radio;
  final AudioItem item;

  Radio93239$16(Radio93239 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    radio.removeDialog(3);
    radio.cancelTimer();
    radio.trackTitleInfo = item.title;
    if (trackinfo != null)
    {
       radio.trackArtist = trackinfo.artist;
       radio.trackAlbum = trackinfo.album;
       radio.trackYear = trackinfo.year;
    }
    else
    {
       radio.trackArtist = "";
       radio.trackAlbum = "";
       radio.trackYear = "";
    }
    
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.updateDiskCacheStatus();
    radio.showingTrackInfo = true;
    radio.updateTicker();
    radio.showDialog(2);
  }
}
