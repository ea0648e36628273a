package com.brarodor.acc;

/**
 * Ties one fetch to the item it was started for, so the owner receives the metadata together with
 * that item.
 */
final class Audio459374ResultListener implements HtmlFetchTask.ResultListener {
	final Audio459374 owner;
	final AudioItem item;
	
	Audio459374ResultListener(Audio459374 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		// the URL is kept only for the errors not worth asking again
		switch (code) {
		case HtmlFetchTask.ERROR_BAD_URL:
		case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadUrl = url;
		}
	}
	
}
