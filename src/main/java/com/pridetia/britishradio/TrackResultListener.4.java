/*
 * Passes stream metadata for the held item to Radio93381.showTrackInfo. On some errors it stores
 * the error message as the radio's lastFailedUrl.
 */
package com.pridetia.britishradio;

final class TrackResultListener implements StreamMetadataTask.ResultListener {
	final Radio93381 radio;
	final AudioItem item;
	
	TrackResultListener(final Radio93381 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		Radio93381.showTrackInfo(radio, item, shoutcastInfo);		
	}

	@Override
	public final void onError(final String errorMsg, final int errorCode) {
		// Remember the URL for connection and redirect failures
    		switch(errorCode) {
    		// Only codes -1 and -3 store errorMsg. Any other code leaves lastFailedUrl unchanged
    		// and shows nothing.
    		case -1:
    			radio.lastFailedUrl = errorMsg;
    			break;
    		case -3:
    			radio.lastFailedUrl = errorMsg;
    			break;
    		}
		
	}
}
