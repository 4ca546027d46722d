/*
 * Passes a TrackInfoLoader result for one AudioItem on to its Radio93429, and keeps the HTML of
 * errors -1 and -3 in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93429$15
	implements TrackInfoLoader.ResultListener
{
	final Radio93429 radio;
	final AudioItem item;

	Radio93429$15(final Radio93429 this$0, final AudioItem item) {
		super();
		this.radio = this$0;
		this.item = item;
	}

	@Override
	public final void onLoadResult(final TrackResult result) {
		Radio93429.access$3100(this.radio, this.item, result);
	}

	@Override
	public final void onLoadError(final String html, final int errorCode) {
		// Other error codes are ignored and leave lastBadHtml unchanged.
		switch (errorCode) {
		case -1:
		case -3:
			this.radio.lastBadHtml = html;
			break;
		}
	}
}
