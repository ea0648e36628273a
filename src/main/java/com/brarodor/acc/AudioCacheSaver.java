/*
 * Saves, while running as a foreground service, the map that AudioCacheService holds under a cache
 * file name. onStartCommand enters the foreground before the normal queuing. onHandleIntent looks
 * up the map, writes it through save and broadcasts an action ending in SAVED, in CANCELLED when
 * no map is registered, or in ERROR.
 */
package com.brarodor.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the map registered under a cache file name to that file of the app's files folder. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // If the write fails, failWrite restores the earlier contents, so AudioCacheLoader can
        // still read the previous file.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            map.write(out);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            // Rethrown so that onHandleIntent reports ERROR.
            throw e;
        }
    }

    /** Started with startForegroundService, so it goes into the foreground on every start. */
    static void startForeground(android.app.Service service, int id) {
        // Shared with AudioCacheUpdater, which passes its own notification id; the notification is
        // posted on channel audio_cache.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground call comes first; super then queues the intent for onHandleIntent.
        startForeground(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // No map is registered for this name, so nothing is written.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                save(this, filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.brarodor.acc.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
