/*
 * Passes a track resolver's result, with the captured audio item, back to the radio; failures of
 * type -3 or -1 store the failing URL on the radio.
 */
package com.pridetia.britishradio;

final class Radio93456$15 implements TrackResolver.Listener {

	final Radio93456 radio;

	final AudioItem item;
			
	Radio93456$15(Radio93456 parm1, AudioItem parmAudioItem) {
		super();
		radio = parm1;

		item = parmAudioItem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {		
		Radio93456.access$3100(radio, item, trackResult);
	}

	@Override
	public final void onFailure(String urlString, int failureType) {
		switch (failureType) {
			case -3: 
			case -1: {
				radio.lastFailedUrl = urlString;
			}
		}
		return;
	}
	
}
