/*
 * Hands a StreamInfoLoader result for one AudioItem to Radio93256.showTrackInfo. Errors only store
 * their reason text on the radio.
 */
package com.pridetia.britishradio;

final class TrackInfoLoaderListener implements StreamInfoLoader.ResultListener {

	TrackInfoLoaderListener(Radio93256 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onResult(
    		ShoutcastInfo info) {
        Radio93256.showTrackInfo(radio,item,info);
    }

    @Override
    public final void onError(
    		String reason, 
    		int output) {
    	// Only output codes -3 and -1 record the reason in lastBadHtml; every other code is
    	// ignored.
    	if (output != -3 && output != -1) {
    		return;
    	}
    	radio.lastBadHtml = reason;
    }

    private final AudioItem item; 
    
    private final Radio93256 radio; 
};
