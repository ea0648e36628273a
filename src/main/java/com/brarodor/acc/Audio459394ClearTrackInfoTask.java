/*
 * Opens the track-info dialog for an item without fetched details. It removes the progress dialog,
 * clears the pending task and item, blanks artist, album, year and shoutcast, and takes the title
 * and description from the item.
 */
package com.brarodor.acc;

final class Audio459394ClearTrackInfoTask implements Runnable {

	Audio459394ClearTrackInfoTask(Audio459394 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio459394 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(Audio459394.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null; owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio459394.DIALOG_TRACK_INFO);
	}
}
