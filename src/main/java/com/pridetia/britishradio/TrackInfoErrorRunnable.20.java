/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final  Radio93475 outer;

  TrackInfoErrorRunnable(final Radio93475 inActivity)
  {
    outer = inActivity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);

    Toast.makeText(outer,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }

}
