/*
 * Passes fetched metadata for one item to the owner's showTrackInfo. On errors it remembers the
 * URL only for bad-URL and non-status-page failures, and ignores any other reason.
 */
package com.brarodor.acc;

final class Audio459394ResultListener implements HtmlFetchTask.ResultListener {

	Audio459394ResultListener(Audio459394 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio459394 owner;
	final AudioItem item;

	@Override
	public final void onResult(TrackMetadata info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int reason) {
		if ((reason == HtmlFetchTask.ERROR_BAD_URL) || (reason == HtmlFetchTask.ERROR_NOT_STATUS_PAGE)) {
			owner.lastBadUrl = url;
		}
	}
}
