package com.brarodor.acc;

import android.media.MediaMetadataRetriever;

/**
 * Title, artist, album and year of a track; a missing tag is "".
 */
final class TrackDetails {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackDetails(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's data source, or returns null when it has none of them.
     * Without a year tag the year is the start of the date tag.
     */
    static TrackDetails from(MediaMetadataRetriever r) {
        String title = tag(r, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(r, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(r, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(r, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            String date = tag(r, MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date.length() > 4 ? date.substring(0, 4) : date;
        }
        if (title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0) {
            return null;
        }
        return new TrackDetails(title, artist, album, year);
    }

    private static String tag(MediaMetadataRetriever r, int key) {
        String value = r.extractMetadata(key);
        return value != null ? value : "";
    }
}
