/*
 * Receives StreamResolver results for one AudioItem. A resolved stream goes back to the Radio93367
 * instance, while error codes -1 and -3 record the failing URL and other codes are ignored.
 */
package com.pridetia.britishradio;

final class Radio93367$15 implements StreamResolver.Listener {
	final Radio93367 radio;
    final AudioItem item;
    
	Radio93367$15(Radio93367 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
    }
	
	@Override
    public final void onResolved(ResolvedStream stream) {
    	Radio93367.access$3100(radio, item, stream);
    }
	
	@Override
    public final void onError(String url, int code) {
    	switch (code) {
    	default:
    		break;
    	case -1:
    		radio.lastFailedUrl = url;
    	case -3:
    		radio.lastFailedUrl = url;
    	}
    }
}
