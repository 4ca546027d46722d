/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93374$18
    implements Runnable
{
    final Radio93374           this$0;

    @Override
    public final void run ()
    {
        this$0.removeDialog (3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText (this$0, R.string.unable_to_get_track_info, 1).show ();
    }

    Radio93374$18
        (Radio93374 this$0)
    {
        this.this$0 = this$0;
    }
}
