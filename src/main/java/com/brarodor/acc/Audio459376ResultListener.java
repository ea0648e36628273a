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
	public final void onError(final String html, final int errorCode) {
		// Only codes -3 and -1 keep the returned HTML on the activity; every other code is
		// silently dropped.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
