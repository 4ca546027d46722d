/*
 * Runnable that clears dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoFailureTask
  implements Runnable
{
  final Radio93357 owner;

  TrackInfoFailureTask(Radio93357 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
