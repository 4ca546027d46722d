/*
 * Removes dialog 3 from the Radio93479 instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93479$18 implements Runnable {
    final Radio93479 radio;

    Radio93479$18( final Radio93479 radio )
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
