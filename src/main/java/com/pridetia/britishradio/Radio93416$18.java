/*
 * Removes dialog 3, hides the track-info loading indicator and shows the unable_to_get_track_info
 * string as a toast with duration 1, which is Toast.LENGTH_LONG.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93416$18 implements Runnable {

    Radio93416$18(Radio93416 radio93416)
    {
        super();
        outer = radio93416;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio93416.hideTrackInfoLoading(outer);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio93416 outer;
}
