/*
 * Hands a Shoutcast info result for its audio item back to the radio; on error codes -1 or -3
 * only, the error message is kept in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93353$15 implements ShoutcastInfoFetcher.ResultListener {
	final Radio93353 radio;
	final AudioItem item;
	
	Radio93353$15(Radio93353 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		this.radio.onShoutcastInfo(item, info);
	}
	
	@Override
	public final void onError(String message, int code) {
		if ((code == -3) || (code == -1)) {
			radio.lastBadHtml = message;
		}
	}
}
