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
	public final void onError(String meta, int errorId) {
		// Only error ids -3 and -1 keep the returned text in lastBadHtml; all other errors are
		// ignored.
		if ((errorId == -3) || (errorId == -1)) {
			outer.lastBadHtml = meta;
		}
	}

}
