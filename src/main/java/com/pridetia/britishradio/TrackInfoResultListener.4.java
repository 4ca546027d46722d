/*
 * Passes a stream metadata result for an item to radio.showTrackInfo; an error only records the
 * failed URL.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements StreamMetadataTask.Listener {

	final AudioItem item;
	final Radio93368 radio;
	
	TrackInfoResultListener(Radio93368 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);

	}

	@Override
	public final void onError(String url, int resultCode) {
		// Only result codes -3 and -1 store the URL in lastFailedUrl; any other code is ignored.
		switch(resultCode)
		{
		case -3:
		case -1:
			// Remember the URL that failed
			radio.lastFailedUrl = url;
			break;
		}

	}

}
