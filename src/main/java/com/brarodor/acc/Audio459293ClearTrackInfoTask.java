/*
 * Runnable that closes the owner's getting-track-info dialog, drops its pending task and item, and
 * opens the track info dialog. The dialog shows only the item's title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.brarodor.acc;

final class Audio459293ClearTrackInfoTask implements Runnable {
	final Audio459293 owner;
	final AudioItem item;
	
	Audio459293ClearTrackInfoTask(Audio459293 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio459293._DIALOG_GETTING_TRACK_INFO_);
		owner.trackInfoTask = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio459293._DIALOG_TRACK_INFO_);
	}
	
}
