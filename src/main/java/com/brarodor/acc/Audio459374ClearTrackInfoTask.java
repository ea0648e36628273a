/*
 * Runnable that closes owner dialog 3, drops the pending task and item, and opens dialog 2. The
 * track info fields are filled from only the item's title and description, with the rest blank.
 */
package com.brarodor.acc;

final class Audio459374ClearTrackInfoTask implements Runnable {
	final Audio459374 owner;
	final AudioItem item;
	
	Audio459374ClearTrackInfoTask(Audio459374 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
