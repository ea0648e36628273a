package com.brarodor.acc;

final class Audio459394ResultListener implements HtmlFetchTask.ResultListener {

	Audio459394ResultListener(Audio459394 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	final Audio459394 this$0;
	final AudioItem val$item;

	@Override
	public final void onResult(TrackMetadata info) {
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String url, int reason) {
		// Only reasons -3 and -1 record the URL in lastBadUrl; other errors are ignored.
		if ((reason == -3) || (reason == -1)) {
			this$0.lastBadUrl = url;
		}
	}
}
