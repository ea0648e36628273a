package com.brarodor.acc;

final class Audio459394InfoCallback implements InfoCallback {

	Audio459394InfoCallback(Audio459394 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	final Audio459394 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackDetails details) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null; this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$item.title;
		// Null details still show dialog 2, with empty artist, album and year; title and
		// description always come from the item.
		if (details != null) {
			this$0.trackInfoArtist = details.artist;
			this$0.trackInfoAlbum = details.album;
			this$0.trackInfoYear = details.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
