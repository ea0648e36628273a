/*
 * Callback that takes track details for one item, closes the owner's getting-track-info dialog and
 * clears its pending task and item. It then copies the details into the owner's track info fields
 * and opens the track info dialog.
 */
package com.brarodor.acc;

final class Audio459293InfoCallback implements InfoCallback {
	final Audio459293 owner;
	final AudioItem item;
	
	Audio459293InfoCallback(Audio459293 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackDetails details) {
		owner.removeDialog(Audio459293._DIALOG_GETTING_TRACK_INFO_);
		owner.trackInfoTask = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Null details leave artist, album and year blank; title and description come from the
		// item either way.
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio459293._DIALOG_TRACK_INFO_);
	}
	
}
