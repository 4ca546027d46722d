/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93258$18 implements Runnable
{
	final /* synthetic */ Radio93258 this$0;

	Radio93258$18(Radio93258 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
