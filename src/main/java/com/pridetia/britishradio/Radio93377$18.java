/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93377$18 implements Runnable
{
	final Radio93377 owner;

	Radio93377$18(Radio93377 radio1)
	{
		super();
		owner = radio1;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
