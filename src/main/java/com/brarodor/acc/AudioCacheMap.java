/*
 * Holds the per-track cache state (file name, status, cached flag, progress) in a map guarded by
 * the object's monitor. Getters return plain values or items. Setters create the entry on first
 * use through entry() and then, outside the lock, call the status listener with the status they
 * saw. merge folds another map in, while write and read convert to and from the JSON file.
 */
package com.brarodor.acc;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by track URI. Thread-safe; listeners are called
 * outside the lock. Stored as JSON: {"version":1,"items":{uri:{fileName,status,cached,progress}}}.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Shared map without a delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile PlaylistLoader.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Only touched while holding this map's lock, except in read(), which fills a new map before
     * returning it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // A missing key counts as not cached.
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // A missing key gives NONE, never null.
        return (item == null) ? CacheItem.Status.NONE : item.status;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null: a missing key gives CacheItem.empty().
        return (item == null) ? CacheItem.empty() : item.copy();
    }

    /** The file of a key, or of a file name that is not a key (absolute names are returned as they are). */
    public synchronized String getPath(String keyOrName) {
        // Null input gives an empty path instead of throwing.
        if (keyOrName == null) {
            return "";
        }
        CacheItem item = items.get(keyOrName);
        if (item != null) {
            // A known key that has no file name yet gives "" rather than the bare directory.
            // Otherwise the name is put under the cache directory, e.g. abc.mp3 becomes
            // <dir>/abc.mp3.
            return item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
        }
        // Not a key: absolute paths pass through unchanged, and relative names are resolved
        // against the cache directory.
        if (new File(keyOrName).isAbsolute()) {
            return keyOrName;
        }
        return new File(getDirectory(), keyOrName).getPath();
    }

    public String getDirectory() {
        // Taken from CacheSettings on every call rather than stored.
        return CacheSettings.getDirectory().getPath();
    }

    public String createFileName(String uri) {
        // Used when the last path segment has no usable extension.
        String extension = ".mp3";
        String name = Uri.parse(uri).getLastPathSegment();
        if (name != null) {
            int dot = name.lastIndexOf('.');
            // The dot must not be the last character: "song." keeps .mp3, while "song.ogg" gives
            // .ogg. Only the last segment is checked, so dots in folder names are ignored.
            if ((dot >= 0) && (dot < name.length() - 1)) {
                extension = name.substring(dot);
            }
        }
        // A name-based UUID from the uri's UTF-8 bytes, so the same uri always yields the same
        // file name.
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    public void setFileName(String key, String nameOrPath) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = entry(key);
            // Only the last path component is stored, so a full path and a bare name give the same
            // entry; getPath rebuilds the full path.
            item.fileName = new File(nameOrPath).getName();
            status = item.status;
        }
        // The listener runs after the lock is released, so no listener code runs while the lock is
        // held.
        changed(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            // Creates the entry if the key is new, as all setters do.
            entry(key).status = status;
        }
        changed(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = entry(key);
            item.cached = downloaded;
            status = item.status;
        }
        changed(key, status);
    }

    public void setProgress(String key, int progress) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            status = item.status;
        }
        changed(key, status);
    }

    /** Folds newer into this map: the downloaded side keeps its file; status and progress come from newer when set. */
    public void merge(AudioCacheMap newer) {
        // newer's lock is taken and released inside snapshot before this map's lock, so the two
        // locks are never held together.
        Map<String, CacheItem> other = newer.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : other.entrySet()) {
                CacheItem from = e.getValue();
                CacheItem item = items.get(e.getKey());
                if (item == null) {
                    // A new key takes the snapshot's item as it is.
                    items.put(e.getKey(), from);
                    continue;
                }
                // The file name and cached flag move together. They come from newer when newer has
                // the file downloaded, or when neither side has it and newer names a file. For
                // example, if this is cached with a.mp3 and newer is not cached with b.mp3, a.mp3
                // stays.
                if (from.cached || (!item.cached && !from.fileName.isEmpty())) {
                    item.cached = from.cached;
                    item.fileName = from.fileName;
                }
                // NONE and a progress of 0 count as unset, so they never overwrite this map's
                // values.
                if (from.status != CacheItem.Status.NONE) {
                    item.status = from.status;
                }
                if (from.progress != 0) {
                    item.progress = from.progress;
                }
            }
        }
    }

    public void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            // Works on a snapshot, so the lock is not held while JSON is built or bytes are
            // written.
            for (Map.Entry<String, CacheItem> e : snapshot().entrySet()) {
                CacheItem item = e.getValue();
                JSONObject entry = new JSONObject();
                entry.put("fileName", item.fileName);
                entry.put("status", item.status.name());
                entry.put("cached", item.cached);
                entry.put("progress", item.progress);
                json.put(e.getKey(), entry);
            }
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("items", json);
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON errors become IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Buffers the whole stream up to its end before parsing.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // Malformed JSON or a missing "items" object throws here and becomes IOException, so a
            // corrupt file is an error rather than an empty map.
            JSONObject json = new JSONObject(bytes.toString("UTF-8")).getJSONObject("items");
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // Missing fields default to "", false and 0.
                item.fileName = entry.optString("fileName", "");
                item.cached = entry.optBoolean("cached", false);
                item.progress = entry.optInt("progress", 0);
                try {
                    // An unknown status name falls back to NONE instead of failing the whole read.
                    item.status = CacheItem.Status.valueOf(entry.optString("status", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.Status.NONE;
                }
                // no download outlives the process that ran it
                if (item.status == CacheItem.Status.DOWNLOADING) {
                    item.status = CacheItem.Status.QUEUED;
                }
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        // Built under the lock, so it reflects one consistent state that callers then use without
        // the lock.
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), e.getValue().copy());
        }
        return copy;
    }

    /**
     * Callers must hold the lock. A new key gets a blank CacheItem stored under it, so every
     * setter also adds its key.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.Status status) {
        // The volatile field is read once, so a concurrent change to null between the check and
        // the call cannot cause a null call.
        PlaylistLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
