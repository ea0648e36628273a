/*
 * Runs a MediaMetadataRetriever over the asset's byte range in the task's background step and
 * turns it into TrackDetails. The callback then gets the details, or null when retrieval fails.
 */
package com.brarodor.acc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the details of a track stored in the app's assets.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... a) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor points into a larger
            // packaged file, not at a file of its own.
            r.setDataSource(a[0].getFileDescriptor(), a[0].getStartOffset(), a[0].getLength());
            return TrackDetails.from(r);
        } catch (RuntimeException e) {
            // The task still completes and passes this null to the callback.
            return null;
        } finally {
            // Runs on success and failure, so the retriever and descriptor are always freed.
            try {
                r.release();
                a[0].close();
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
