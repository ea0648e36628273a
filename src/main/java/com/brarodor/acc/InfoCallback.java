package com.brarodor.acc;

/**
 * Receives the details read from an asset or a file, on the UI thread. The details are null when
 * the track has no tags or cannot be read.
 */
interface InfoCallback {
    void onTrackInfo(TrackDetails details);
}
