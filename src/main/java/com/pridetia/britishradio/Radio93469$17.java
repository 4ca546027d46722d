/*
 * Shows the track info for one audio item using only its title and description, with the artist,
 * album, year and shoutcast fields blank. It runs the same steps as Radio93469$16 does for a null
 * result.
 */
package com.pridetia.britishradio;

final class Radio93469$17 implements Runnable {
  
    final Radio93469 this$0;
    final AudioItem val$item;
  
    Radio93469$17(Radio93469 radio93469, AudioItem audioitem) {
      this$0 = radio93469;
      val$item = audioitem;
    }
  
    @Override
    public final void run() {
      this$0.removeDialog(3);
      this$0.clearTrackInfo();
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.updateTrackInfoViews();
      this$0.showingTrackInfo = true;
      this$0.refreshTrackInfo();
      this$0.showDialog(2);
    }
}
