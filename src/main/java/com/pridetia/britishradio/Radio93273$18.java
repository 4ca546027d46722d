package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93273$18 implements Runnable{

  final Radio93273 radio;
  
  Radio93273$18(Radio93273 radio)
  {
    this.radio = radio;
  }

  /**
   * Runnable to handle a failure to get info for the current track.
   */
  @Override
  public final void run() {
	// The fetching dialog is removed and a toast is shown instead of track info dialog 2.
	radio.removeDialog(3);
	Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();

  }
  
}
