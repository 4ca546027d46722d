/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the radio activity.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93470$18 implements Runnable
{
    final Radio93470 radio;

    Radio93470$18(final Radio93470 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
