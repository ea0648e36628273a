package com.brarodor.acc;

final class ItemCallback implements HtmlFetchTask.ResultListener {

	final Audio459375 outer;
	final AudioItem item;

	ItemCallback(Audio459375 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata meta) {
		outer.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String url, int errorId) {
		// Only a bad url and a page that is not a status page keep the url in lastBadUrl; all
		// other errors are ignored.
		if ((errorId == HtmlFetchTask.ERROR_BAD_URL) || (errorId == HtmlFetchTask.ERROR_NOT_STATUS_PAGE)) {
			outer.lastBadUrl = url;
		}
	}

}
