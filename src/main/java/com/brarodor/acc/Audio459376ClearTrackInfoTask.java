/*
 * Runnable that drops the pending metadata request and opens the track info dialog filled only
 * from the item's title and description, with artist, album, year and Shoutcast left empty.
 */
package com.brarodor.acc;

final class Audio459376ClearTrackInfoTask implements Runnable {
	Audio459376ClearTrackInfoTask(Audio459376 parent, AudioItem item) {
		activity = parent;
		this.item = item;
	}
	
	final Audio459376 activity;
	
	final AudioItem item;
	
	@Override
	public final void run() {
		activity.removeDialog(Audio459376.DIALOG_GET_TRACK_INFO);
		activity.metadataTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// The fields and the flag are set before this call, so the dialog opens with this item's
		// values.
		activity.showDialog(Audio459376.DIALOG_TRACK_INFO);
	}
}
