/*
 * Describes one track and carries it between components as a Parcelable. Both constructors pass
 * each string through orEmpty and turn a null type into URL. writeToParcel and CREATOR handle the
 * eight fields in the same order, with the type written as its enum name.
 */
package com.brarodor.acc;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a Playlist. Strings are never null ("" when unknown), type is never null. */
public class AudioItem implements Parcelable {

    /**
     * One shared instance, so empty() returns the same object on each call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, "", "", "", "", type);
    }

    AudioItem(String uri, String title, String description, String artist, String album,
            String year, String genre, TrackType type) {
        this.uri = orEmpty(uri);
        this.title = orEmpty(title);
        this.description = orEmpty(description);
        this.artist = orEmpty(artist);
        this.album = orEmpty(album);
        this.year = orEmpty(year);
        this.genre = orEmpty(genre);
        // A null type becomes URL, the same as for EMPTY.
        this.type = type == null ? TrackType.URL : type;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** A file in the assets folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote, non-live file that may be downloaded and cached. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** The uri is a web address worth sharing. */
    public boolean isShareableUrl() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isSameAs(AudioItem other) {
        // Identity is type plus uri only, so an asset and a URL with the same uri differ, while a
        // changed title does not matter.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same; a single null does not.
            return a == b;
        }
        return a.isSameAs(b);
    }

    /** The one item that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in CREATOR.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, which matches writeToParcel's order. The
            // constructor turns any null string back into "".
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
