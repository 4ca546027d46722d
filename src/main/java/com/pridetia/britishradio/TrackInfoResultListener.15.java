/*
 * Forwards a stream metadata result to the activity's showTrackInfo; on error it records the
 * stream URL as lastFailedUrl only for codes -3 and -1.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements StreamMetadataTask.ResultListener {
	private final Radio93452 activity;
	private final AudioItem item;

	TrackInfoResultListener(Radio93452 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String streamUrl, int code) {
		switch (code) {
		case -3:
		case -1:
			activity.lastFailedUrl = streamUrl;
			break;
		}
	}
}
