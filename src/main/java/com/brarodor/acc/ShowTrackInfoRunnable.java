/*
 * Shows dialog 2 for an item whose details were not fetched. It removes dialog 3, clears the
 * pending task and item, keeps only the title and description, and leaves every other field empty.
 */
package com.brarodor.acc;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio459375 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio459375 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void run() {
		outer.removeDialog(3);
    	outer.pendingTask = null; outer.pendingItem = null;
    	outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
    	outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }
}
