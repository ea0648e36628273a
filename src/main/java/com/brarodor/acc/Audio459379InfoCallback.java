package com.brarodor.acc;

final class Audio459379InfoCallback implements InfoCallback
{
    @Override
    public final void onTrackInfo(final TrackDetails details)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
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
        owner.showDialog(2);
    }
    
    final AudioItem item;
    final Audio459379 owner;
    
    Audio459379InfoCallback(final Audio459379 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
