package com.brarodor.acc;

final class Audio459379$17 implements InfoCallback
{
    @Override
    public final void onDetailsLoaded(final TrackDetails details)
    {
        owner.removeDialog(3);
        owner.setViewForTrackDetails();
        owner.trackTitle = item.title;
        if (details != null)
        {
            owner.trackArtist = details.artist;
            owner.trackAlbum = details.album;
            owner.trackYear = details.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.loadTrackInfo();
        owner.showingTrackInfo = true;
        owner.hideAppTitle();
        owner.showDialog(2);
        return;
    }
    
    final AudioItem item;
    final Audio459379 owner;
    
    Audio459379$17(final Audio459379 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
        return;
    }
}
