/*
 * Closes the progress dialog and shows a long toast saying that track info could not be obtained;
 * the track-info fields stay unchanged.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93364$18 implements Runnable
{
    @Override
    public final void run()
    {
        // Remove the progress dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio93364$18(Radio93364 paramPlayerActivity)
    { radio = paramPlayerActivity; }

    final Radio93364 radio;
}
