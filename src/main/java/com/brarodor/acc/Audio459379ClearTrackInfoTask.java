/*
 * Runnable that closes the progress dialog and opens the track-info dialog filled only from the
 * AudioItem's title and description; it blanks the artist, album, year and status fields, resets
 * the scroll position and clears owner's fetch task and item.
 */
package com.brarodor.acc;

final class Audio459379ClearTrackInfoTask implements Runnable
{
    public final void run()
    {
        owner.removeDialog(Audio459379.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoStatus = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio459379.DIALOG_TRACK_INFO);
    }
    
    final AudioItem item;
    final Audio459379 owner;
    
    Audio459379ClearTrackInfoTask(final Audio459379 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
