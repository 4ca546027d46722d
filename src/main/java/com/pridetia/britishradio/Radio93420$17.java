/*
 * Runnable that shows dialog 2 using only the bound AudioItem's title and description, with every
 * other track-info field blanked.
 */
package com.pridetia.britishradio;

  final class Radio93420$17
  implements Runnable
{
  final Radio93420 this$0;
  final AudioItem val$item;

  Radio93420$17(Radio93420 radio, AudioItem item) {
    this$0 = radio;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio93420.access$5200(this.this$0);
    
    // Unlike Radio93420$16, access$5400 runs here before the fields are filled, not after
    // access$5000.
    Radio93420.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio93420.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    
    this.this$0.showDialog(2);
  }
}
