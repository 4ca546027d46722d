/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the radio's
 * context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

// Referenced classes of package com.pridetia.britishradio:
//            Radio93409

final class Radio93409$18
    implements Runnable
{

    final Radio93409 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio93409$18(Radio93409 radio93409)
    {
        radio = radio93409;
    }
}
