package com.brarodor.acc;

/**
 * Passes track info on to owner. On error, only status -1 or -3 stores trackInfoLastBadUrl; every
 * other status is ignored.
 */
final class Audio459379ResultListener implements HtmlFetchTask.ResultListener
{
    @Override
    public final void onResult(final TrackMetadata trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(final String url, int status)
    {
        switch (status)
        {
            case HtmlFetchTask.ERROR_BAD_URL:
            case HtmlFetchTask.ERROR_NOT_STATUS_PAGE: {owner.trackInfoLastBadUrl = url;}
        }
    }
    
    final AudioItem item;
    final Audio459379 owner;
    
    Audio459379ResultListener(final Audio459379 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
