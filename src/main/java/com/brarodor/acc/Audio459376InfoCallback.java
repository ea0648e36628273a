/*
 * Callback that takes fetched track details for one item, closes the fetching dialog, clears the
 * pending request and opens the track info dialog. Artist, album and year come from the details;
 * title and description always come from the item.
 */
package com.brarodor.acc;

final class Audio459376InfoCallback implements InfoCallback {
	Audio459376InfoCallback(
			Audio459376 parent, AudioItem item) {
		activity = parent;
		this.item = item;
	}
	
	final Audio459376 activity;
	
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(final TrackDetails trackDetails) {
		activity.removeDialog(Audio459376.DIALOG_GET_TRACK_INFO);
		activity.metadataTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with those three fields set to empty strings.
		if (trackDetails != null) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// showDialog runs after the fields are filled and the flag is set, so onPrepareDialog shows
		// this track's details.
		activity.showDialog(Audio459376.DIALOG_TRACK_INFO);
	}
}
