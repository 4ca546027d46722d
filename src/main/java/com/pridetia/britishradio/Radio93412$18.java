/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string in the outer
 * Radio93412.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93412$18
	implements Runnable
{
	final Radio93412 outer;

	Radio93412$18(Radio93412 radio93412SomeHeader)
	{
		outer = radio93412SomeHeader;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
