package com.brarodor.acc;

/** One entry of an AudioCacheMap: the cached file of a track, keyed by the track's URI. */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /** Bare file name inside AudioCacheMap.getDirectory(). */
    public String fileName = "";
    /** The file is downloaded. */
    public boolean cached;
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
