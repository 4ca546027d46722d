package com.pridetia.britishradio;

//  Track info callback to display the track info information
final class Radio93418$15 implements StreamMetadataTask.ResultListener {
	/**
	 * Keeps the activity and item so the result can be shown for the item that was queried.
	 */
	Radio93418$15(Radio93418 aRadio, AudioItem anItem) {
		radio = aRadio;
		item = anItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) { radio.showTrackInfo(item, shoutcastInfo); }

	//  Keep the message only for result codes -3 and -1
	@Override
	public final void onFailure(String message, int resultCode) {
		// Other result codes are ignored, leaving lastFailedPage unchanged.
		switch (resultCode) {
			case -3:
			case -1:
				radio.lastFailedPage = message;
				break;
		}
	}

	final Radio93418	radio;
	final AudioItem		item;
}
