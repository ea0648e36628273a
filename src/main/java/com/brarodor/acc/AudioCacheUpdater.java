/*
 * Runs as a foreground service through AudioCacheSaver.startForeground. onHandleIntent takes the
 * named cache map, either from AudioCacheService or else from its file, marks the key as
 * downloaded at the given path and saves the file. It then broadcasts an action ending in SAVED,
 * in CANCELLED when the file name or key is missing or empty, or in ERROR.
 */
package com.brarodor.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download in a cache file that is not the current one, and saves that file. */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brarodor.acc.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "SAVED";
        if ((filename == null) || filename.isEmpty() || (key == null) || key.isEmpty()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        // With no registered map the file is read. A missing file starts an empty
                        // map, while other read errors lead to ERROR.
                        map = AudioCacheLoader.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the last component of path is stored. Each setter notifies the map's status
                // listener, if one is set.
                map.setFileName(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Uses the same atomic save as AudioCacheSaver. If it fails, the in-memory changes
                // remain but the file keeps its earlier contents.
                AudioCacheSaver.save(this, filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.brarodor.acc.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers get the file name, key and path back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
