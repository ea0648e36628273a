/*
 * Handles the track-info result for one item: it closes the owner's "getting track info" dialog,
 * clears the pending task, copies the item's title and description plus the returned artist, album
 * and year into the owner's fields, and shows the track-info dialog.
 */
package com.brarodor.acc;

final class Audio459394InfoCallback implements InfoCallback {

	Audio459394InfoCallback(Audio459394 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio459394 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackDetails details) {
		owner.removeDialog(Audio459394.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null; owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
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
		owner.showDialog(Audio459394.DIALOG_TRACK_INFO);
	}
}
