/*
 * Runnable that removes dialog 3 on the owner and shows the unable_to_get_track_info message as a
 * toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93467$18 implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
	final Radio93467 owner;
	Radio93467$18(Radio93467 radio93467)
	{
		owner = radio93467;
	}
}
