/*
 * Runnable that closes dialog 3 and shows a toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93443$18 implements Runnable
{
	private final Radio93443 parent;
	
	Radio93443$18(Radio93443 paramRadio93443)
	{
		this.parent = paramRadio93443;
	}
	
	@Override
	public final void run()
	{
		this.parent.removeDialog(3);
		// Shows the unable_to_get_track_info string; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.parent, R.string.unable_to_get_track_info, 1).show();
	}
}
