package com.brarodor.acc;

final class Audio459376ResultListener implements HtmlFetchTask.ResultListener {
	Audio459376ResultListener(
			Audio459376 parent, AudioItem item) {
		activity = parent;
		this.item = item;
	}
	
	final Audio459376 activity;
	
	final AudioItem item;
	
	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		activity.postTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		// Only a bad URL and a page that is not a status page keep the URL on the activity; every
		// other code is silently dropped.
		switch (errorCode) {
		case HtmlFetchTask.ERROR_BAD_URL:
		case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
			activity.lastBadUrl = url;
			break;
		default:
			break;
		}
	}
}
