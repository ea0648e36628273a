package com.brarodor.acc;

import java.util.Locale;

/** Kind of a track; the token is what R.array.Audio<N>_track_types holds for it. */
public enum TrackType {
    ASSET("asset"), URL("url"), STREAM("stream"), PODCAST("podcast");

    private final String token;

    TrackType(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }

    /** Unknown tokens: URL when the file looks like http(s), else ASSET. */
    public static TrackType fromToken(String s) {
        String t = s == null ? "" : s.trim().toLowerCase(Locale.US);
        for (TrackType type : values()) {
            if (type.token.equals(t)) {
                return type;
            }
        }
        return (t.startsWith("http://") || t.startsWith("https://")) ? URL : ASSET;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isExpandable() {
        return this == PODCAST;
    }
}
