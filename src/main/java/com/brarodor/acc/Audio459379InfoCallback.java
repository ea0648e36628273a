/*
 * When track details arrive, closes the progress dialog, clears the owner's pending task and item,
 * fills the owner's track-info fields from the item and the details, and opens the track-info
 * dialog.
 */
package com.brarodor.acc;

final class Audio459379InfoCallback implements InfoCallback
{
    @Override
    public final void onTrackInfo(final TrackDetails details)
    {
        owner.removeDialog(Audio459379.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Null details still open the dialog, with artist, album and year blanked so an earlier
        // track's values do not show.
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoStatus = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Called only after every field and showingTrackInfo are set.
        owner.showDialog(Audio459379.DIALOG_TRACK_INFO);
    }
    
    final AudioItem item;
    final Audio459379 owner;
    
    Audio459379InfoCallback(final Audio459379 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
