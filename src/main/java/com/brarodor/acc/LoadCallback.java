/*
 * Receives fetched track details for an item and shows them. It removes dialog 3, clears the
 * pending task and item, fills the track-info fields on outer, resets the scroll to 0 and shows
 * dialog 2.
 */
package com.brarodor.acc;

final class LoadCallback implements InfoCallback {

	final Audio459375 outer;
	final AudioItem item;

	LoadCallback(Audio459375 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackDetails newDetails) {
		outer.removeDialog(3);
    	outer.pendingTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (newDetails != null) {
			outer.trackInfoArtist = newDetails.artist;
			outer.trackInfoAlbum = newDetails.album;
			outer.trackInfoYear = newDetails.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
    	outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }
}
