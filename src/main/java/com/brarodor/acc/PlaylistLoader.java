package com.brarodor.acc;

/** The cache side of a playlist: AudioCacheService implements it. */
public interface PlaylistLoader {
    interface StatusListener {
        void onStatusChanged(String id, CacheItem.Status status);
    }

    void setItemFlag(String id, boolean downloaded);

    void loadCache(String filename);

    void openCache(String filename);
}
