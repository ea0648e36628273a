/*
 * Loads a cache file and reports the outcome by local broadcast. onHandleIntent reads the file
 * named in the filename extra through load, registers the parsed map with AudioCacheService, and
 * broadcasts an action ending in LOADED, FILE_NOT_FOUND or ERROR. The reply echoes the filename
 * and the merge-and-delete flag.
 */
package com.brarodor.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a cache file of the app's files folder and registers its map with AudioCacheService. */
public class AudioCacheLoader extends IntentService {
    /**
     * The result word is appended to this prefix, so receivers listen for full actions such as
     * ....broadcast.LOADED.
     */
    private static final String BROADCAST = "com.brarodor.acc.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // AtomicFile.openRead restores a backup left by an interrupted write before reading.
        try (InputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead()) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = load(this, filename);
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Defaults to false when the request lacks the flag.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
