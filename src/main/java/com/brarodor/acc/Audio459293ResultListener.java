package com.brarodor.acc;

/**
 * Ties one fetch to the item it was started for, so the owner receives the metadata together with
 * that item.
 */
final class Audio459293ResultListener implements HtmlFetchTask.ResultListener {
	final Audio459293 owner;
	final AudioItem item;
	
	Audio459293ResultListener(Audio459293 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		// the url is kept only for the errors not worth asking again
		switch (code) {
		case HtmlFetchTask.ERROR_BAD_URL:
		case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadUrl = url;
		}
	}
	
}
