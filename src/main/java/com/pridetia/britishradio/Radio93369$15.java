/*
 * Passes a track result and the held AudioItem on to Radio93369.access$3100. On failure, only
 * codes -1 and -3 store the message in lastBadHtml, and other codes are ignored.
 */
package com.pridetia.britishradio;

final class Radio93369$15 implements TrackInfoLoader.ResultListener {

	final Radio93369 this$0;
	
	final AudioItem val$item;
	
	Radio93369$15(Radio93369 radio93369, AudioItem audioitem) {
		
		this$0 = radio93369;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {

		Radio93369.access$3100(this$0, val$item, trackresult);
	}

	@Override
	public final void onFailure(String s, int i) {
		
		switch (i) {

		default:
			return;

		case -1:
		case -3:
			this$0.lastBadHtml = s;
			return;
		}
	}
}
