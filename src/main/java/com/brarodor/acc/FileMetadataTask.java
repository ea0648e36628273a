/*
 * Reads a track's details with MediaMetadataRetriever on a background thread and hands the
 * TrackDetails, or null when reading fails, to the callback on the main thread.
 */
package com.brarodor.acc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the details of a track given by a URL (http, https or file) or a path.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackDetails> {
    private final InfoCallback callback;

    FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            // Network URLs take a header map, file URLs are turned into a path, and anything else
            // is passed on as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                r.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file://")) {
                r.setDataSource(Uri.parse(uri).getPath());
            } else {
                r.setDataSource(uri);
            }
            return TrackDetails.from(r);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release can throw IOException on newer platforms, so both kinds are caught.
                r.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails d) {
        callback.onTrackInfo(d);
    }
}
