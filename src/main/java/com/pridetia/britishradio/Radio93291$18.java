/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class  Radio93291$18 implements Runnable
{
    private final Radio93291 radio;

    Radio93291$18(Radio93291 _inst) { radio=_inst; }

    @Override
    public final void run()
    {
        //no TrackInfo availible
        radio.removeDialog(3);
        Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
