package com.brarodor.acc;

import android.content.Context;

/**
 * How podcast episodes are played.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context ctx) {
        return PlayerType.STREAM;
    }
}
