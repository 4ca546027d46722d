/*
 * Routes a Shoutcast query result for an item to the radio's handler. On failure it records the
 * response body only for the listed error codes and otherwise ignores the error.
 */
package com.pridetia.britishradio;

final class TrackResultListener implements ZeroShoutcastQuery.ResultListener {
	final Radio93382 radio;
	final AudioItem item;

	TrackResultListener(final Radio93382 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(
			final ShoutcastInfo result) {
		radio.handleShoutcastInfo(item,
				result);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only these error codes keep the received response
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
