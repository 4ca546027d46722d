/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class  Radio93458$18
        implements Runnable{
    final Radio93458 radio;

    Radio93458$18(Radio93458 radio93458)    {
        radio = radio93458;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
