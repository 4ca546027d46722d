/*
 * Handles a track lookup result for one audio item: it resets the track info in Radio93469, fills
 * it from the item and the result, and then swaps dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93469$16 implements TrackInfoCallback {
  
  final Radio93469 this$0;
  final AudioItem val$item;
  
  Radio93469$16(Radio93469 radio93469, AudioItem audioitem) {
    this$0 = radio93469;
    val$item = audioitem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = val$item.title;
    // A null result still shows the item's title and description, with artist, album and year left
    // blank.
    if(trackinfo != null) {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The shoutcast text is always blank on this path.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.refreshTrackInfo();
    this$0.showDialog(2);
  }
}
