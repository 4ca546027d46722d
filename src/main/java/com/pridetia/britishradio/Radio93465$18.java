/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string over
 * the Radio93465 context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93465$18
    implements Runnable
{

    Radio93465$18(Radio93465 radio93465)
    {
        radio = radio93465;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio93465 radio;
}
