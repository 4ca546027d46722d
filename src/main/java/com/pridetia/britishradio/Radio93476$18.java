/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string resource.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93476$18
    implements Runnable
{

    final Radio93476 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio93476$18(Radio93476 radio)
    {
        this$0 = radio;
    }
}
