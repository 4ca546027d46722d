/*
 * Removes dialog 3 on the Radio93387 context and shows a long toast saying the track info could
 * not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio93387 radio;

    TrackInfoErrorTask(Radio93387 radio93387)
    {
        radio = radio93387;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
