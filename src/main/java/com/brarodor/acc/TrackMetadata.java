package com.brarodor.acc;

/**
 * The figures of a live stream's status page (7.html): listeners, status, bitrate and the song
 * that is playing.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The song title, "" when none is playing. */
    String getStreamTitle() {
        return streamTitle;
    }

    /** The one "no data" instance; the screens compare it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the text of a status page, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE, ignoring tags. Returns null when the page is not one.
     */
    static TrackMetadata parse(String page) {
        String[] parts = page.replaceAll("(?s)<[^>]*>", "").trim().split(",", 7);
        if (parts.length != 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String title = parts[6].replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        return new TrackMetadata(values[0], values[1], values[2], values[3], values[4], values[5], title);
    }
}
