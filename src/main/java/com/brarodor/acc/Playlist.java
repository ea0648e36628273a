/*
 * Holds an ordered list of audio tracks with the player's current track, repeat mode and shuffle
 * mode, and steps through the tracks either in list order or in a shuffled play order. Builder
 * assembles a Playlist in one of two ways: from string-array resources, or from plain arrays on a
 * worker thread, where each podcast entry is fetched over HTTP and its RSS items become URL
 * tracks. build() then copies the builder's fields onto a new Playlist. PlaylistLoader writes a
 * Playlist to a JSON file through AtomicFile and reads it back, recording the saved time in both
 * the file and the playlist. Builder and PlaylistLoader each keep a LoaderState that records
 * whether their work is pending, running, done, failed or cancelled.
 */
package com.brarodor.acc;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The list of tracks a screen plays. Shared by reference between the screen, its playlist
 * manager and AudioService. The list (display) order never changes; shuffle() only changes the
 * play order that next() and previous() follow in SHUFFLE mode.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistKind { AUTOMATIC, USER }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String path;
    public String folder = "";
    public PlaylistKind kind = PlaylistKind.AUTOMATIC;
    /**
     * Volatile, so a mode or state written on one thread is seen by the next read on another;
     * trackAt reads shuffleMode at every step.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.State playerState = AudioService.State.Stopped;
    /**
     * List index of the current track, -1 for none. Because the field is public and can be written
     * directly, the getters recheck it with isValidIndex rather than trusting it.
     */
    public int currentTrack = -1;
    public int currentPosition;
    /**
     * Saved time in ms since the epoch. It is 0 until PlaylistLoader saves or loads, and save()
     * reuses any non-zero value instead of the current time.
     */
    public long lastSaved;
    public String description;
    public String category;
    public String author;
    public String language;
    public String website;

    /**
     * A private copy of the constructor's list, so later changes to the caller's list do not reach
     * it.
     */
    private final List<AudioItem> items;
    /** Play order in SHUFFLE mode: order[position] = list index. */
    private int[] order;

    /**
     * Starts with the identity play order, so SHUFFLE mode before any shuffle() still plays in
     * list order; for three items, order is {0, 1, 2}.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when the track types array holds a podcast entry (types array first). */
    public static boolean isExpandable(Context ctx, int trackTypesArrayId, int trackFilesArrayId) {
        // Stops at the first token whose TrackType is expandable; an empty types array gives
        // false.
        for (String token : ctx.getResources().getStringArray(trackTypesArrayId)) {
            if (TrackType.fromToken(token).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Hook called before a screen compares its list with the service's; nothing to do. */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        // Out-of-range indices, -1 included, give null, so callers can pass currentTrack
        // unchecked.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        // Any out-of-range value in the public field is reported as -1.
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    public void setCurrentIndex(int i) {
        // Invalid indices, -1 included, leave the current track unchanged, so this method cannot
        // clear it.
        if (isValidIndex(i)) {
            currentTrack = i;
        }
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs and returns the first match, so with duplicates the
            // earliest index wins; -1 when there is none.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison on each item's uri; returns the first match.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** List index of the track at the given play position. */
    private int trackAt(int position) {
        // In SEQUENTIAL mode a play position and a list index are the same. In SHUFFLE mode the
        // position is looked up in order: with order {2, 0, 1}, position 1 gives index 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Play position of the current track, -1 when there is none. */
    private int currentPlayPosition() {
        if (!isValidIndex(currentTrack)) {
            return -1;
        }
        // Linear search over play positions. With order {2, 0, 1} in SHUFFLE mode and currentTrack
        // 1, this answers 2.
        for (int p = 0; p < items.size(); p++) {
            if (trackAt(p) == currentTrack) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. MANUAL always moves and wraps at the end; a
     * TRACK_ENDED advance stays on the track with ONE_TRACK, wraps with ALL_TRACKS, and answers
     * false at the end with OFF. With no current track, the first track in play order is taken.
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int p = currentPlayPosition();
        // With no current track, play starts at position 0 and repeat mode is not consulted.
        if (p < 0) {
            currentTrack = trackAt(0);
            return true;
        }
        // Answers true with currentTrack unchanged.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (p + 1 < n) {
            currentTrack = trackAt(p + 1);
            return true;
        }
        // At the last position. With n = 3, p = 2, repeat OFF and TRACK_ENDED, this answers false
        // and currentTrack stays 2's track. A MANUAL advance, or ALL_TRACKS, goes back to position
        // 0.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = trackAt(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in play order, wrapping to the last at the start. */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int p = currentPlayPosition();
        // p <= 0 covers both no current track (-1) and the first position; both go to the last
        // play position. With n = 4 and p = 0 this takes trackAt(3). Repeat mode is not consulted
        // here.
        currentTrack = trackAt(p <= 0 ? n - 1 : p - 1);
        return true;
    }

    /** New random play order; the current track stays current and is put first. */
    public void shuffle() {
        // Every index except the current one. When currentTrack is invalid, for example -1, all
        // indices go into rest and no track is put first.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentTrack) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, new Random());
        int[] newOrder = new int[items.size()];
        int p = 0;
        if (isValidIndex(currentTrack)) {
            // Putting the current track at position 0 makes currentPlayPosition 0, so next() moves
            // to the first shuffled track. With four items and current track 2, the order becomes
            // {2, then 0, 1 and 3 in random order}.
            newOrder[p++] = currentTrack;
        }
        for (int i : rest) {
            newOrder[p++] = i;
        }
        // Only the play order changes; shuffleMode is left as it is, and the order is used only
        // while it is SHUFFLE.
        order = newOrder;
    }

    /** Same list: the screen's list and the service's one have the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two instances with different contents but the same id count as the
        // same list. A null id never matches, not even this list itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        // Reference equality only.
        return this == other;
    }

    /** Same object, or the same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Each side is walked in its own play order using its own shuffleMode, so a SEQUENTIAL
        // list and a SHUFFLE list with the identity order compare as equal.
        if (this == other) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int p = 0; p < items.size(); p++) {
            if (!items.get(trackAt(p)).isSameAs(other.items.get(other.trackAt(p)))) {
                return false;
            }
        }
        return true;
    }

    private static String at(String[] a, int i) {
        // A missing array, a short array or a null entry reads as "", so the parallel arrays can
        // differ in length. For example, if titles is shorter than files, the extra tracks get ""
        // titles.
        return (a != null && i < a.length && a[i] != null) ? a[i] : "";
    }

    /**
     * Builds a Playlist from the parallel track arrays of a screen: from resources on the UI
     * thread (podcast entries skipped), or from string arrays on a manager's worker thread, where
     * each podcast entry (an RSS feed URL) is fetched and replaced by its episodes.
     */
    public static class Builder {

        /**
         * Matches the first run of exactly four digits bounded by word breaks, so a two-digit day
         * or a longer number is skipped.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String path;
        public String playlistId;
        public String title;
        public String folder = "";
        public PlaylistKind kind = PlaylistKind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentTrack = -1;
        public int currentPosition;
        public long lastSaved;
        public String description;
        public String category;
        public String author;
        public String language;
        public String website;

        /**
         * Filled in order by fromResources, addTracks and readFeed; build() copies it into the new
         * Playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel() from another thread is seen by the isCancelled() polls in the
         * loops. Every transition happens under the builder's lock, so DONE or FAILED cannot
         * overwrite CANCELLED.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** For a screen's list; the resources are read from the context given to fromResources. */
        public Builder(Context ctx) {
        }

        /**
         * A non-null title here is kept; the feed's channel title then only fills the album.
         */
        public Builder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /** Adds the tracks of the four string-array resources; podcast entries are skipped. */
        public Builder fromResources(Context ctx, int filesId, int titlesId, int descriptionsId,
                int typesId) {
            Resources r = ctx.getResources();
            String[] files = r.getStringArray(filesId);
            String[] titles = r.getStringArray(titlesId);
            String[] descriptions = r.getStringArray(descriptionsId);
            String[] types = r.getStringArray(typesId);
            // State is not touched here, so build() still returns a playlist after fromResources
            // alone.
            for (int i = 0; i < files.length; i++) {
                TrackType type = TrackType.fromToken(at(types, i));
                if (!type.isExpandable()) {
                    items.add(new AudioItem(files[i].trim(), at(titles, i), at(descriptions, i), type));
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, fetching each podcast feed for its episodes. A feed that
         * cannot be fetched or read makes build() answer null. Stops when cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Only one run per builder: PENDING becomes RUNNING under the lock. A second call, or
            // a call after cancel(), returns without adding anything.
            synchronized (this) {
                if (state != PlaylistLoader.LoaderState.PENDING) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                // Cancellation is checked before each entry, and null files adds nothing.
                for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.fromToken(at(types, i));
                    if (type.isExpandable()) {
                        // Any exception from fetching or parsing a feed ends the whole loop, so
                        // later entries are not added.
                        addFeed(at(files, i).trim());
                    } else {
                        items.add(new AudioItem(at(files, i).trim(), at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // Exceptions are not rethrown; the caller learns of the failure only through
                // build() answering null.
                e.printStackTrace();
                synchronized (this) {
                    // Only RUNNING becomes FAILED, so a cancel that happened first stays
                    // CANCELLED.
                    if (state == PlaylistLoader.LoaderState.RUNNING) {
                        state = PlaylistLoader.LoaderState.FAILED;
                    }
                }
            }
            synchronized (this) {
                // A run that was neither cancelled nor failed ends as DONE.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            }
            return this;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // 15-second limits for both connecting and each read.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            try {
                int code = c.getResponseCode();
                // Any status other than 200 becomes an IOException, which marks the run FAILED.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = c.getInputStream();
                try {
                    readFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                c.disconnect();
            }
        }

        /** Reads an RSS 2.0 feed; each item with an enclosure becomes a URL track. */
        private void readFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser p = Xml.newPullParser();
            // With namespace processing off, a prefixed name such as itunes:author comes through
            // as the literal qualified name, which the comparisons below rely on.
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the document.
            p.setInput(in, null);
            String channelTitle = "";
            String channelAuthor = "";
            List<String[]> episodes = new ArrayList<String[]>();
            String[] episode = null; // uri, title, description, author, year
            int event = p.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // Episodes go into items only after the loop, so cancelling here adds none of the
                // episodes already read.
                if (isCancelled()) {
                    return;
                }
                if (event == XmlPullParser.START_TAG) {
                    String name = p.getName();
                    // With rss at depth 1 and channel at depth 2, the channel's own fields are at
                    // depth 3 and an item's fields are at depth 4. This keeps an item's title from
                    // being taken as the channel's title.
                    int depth = p.getDepth();
                    if ("item".equals(name)) {
                        // Each item starts from five empty strings, in the slot order given by the
                        // comment on episode.
                        episode = new String[] { "", "", "", "", "" };
                    } else if (episode != null && depth == 4) {
                        if ("enclosure".equals(name)) {
                            String url = p.getAttributeValue(null, "url");
                            // The enclosure's url attribute is the track URI; a missing attribute
                            // leaves "".
                            episode[0] = url == null ? "" : url.trim();
                        } else if ("title".equals(name)) {
                            episode[1] = p.nextText().trim();
                        } else if ("description".equals(name)) {
                            episode[2] = p.nextText().trim();
                        } else if ("itunes:author".equals(name)) {
                            episode[3] = p.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            Matcher m = YEAR.matcher(p.nextText());
                            // Only the year is kept from pubDate; "" when no four-digit run is
                            // found.
                            episode[4] = m.find() ? m.group(1) : "";
                        }
                    } else if (episode == null && depth == 3) {
                        if ("title".equals(name)) {
                            channelTitle = p.nextText().trim();
                            // channelTitle is always recorded for use as each episode's album, but
                            // the builder's title is filled only if it is still null.
                            if (title == null) {
                                title = channelTitle;
                            }
                        } else if ("itunes:author".equals(name)) {
                            channelAuthor = p.nextText().trim();
                            if (author == null) {
                                author = channelAuthor;
                            }
                        } else if ("description".equals(name) && description == null) {
                            description = p.nextText().trim();
                        } else if ("language".equals(name) && language == null) {
                            language = p.nextText().trim();
                        } else if ("link".equals(name) && website == null) {
                            website = p.nextText().trim();
                        } else if ("category".equals(name) && category == null) {
                            category = p.nextText().trim();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(p.getName())) {
                    // Items without an enclosure URL are dropped.
                    if (episode != null && episode[0].length() > 0) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
                event = p.next();
            }
            for (String[] e : episodes) {
                // An episode without its own author takes the channel's author; the album is the
                // channel title and the genre is "".
                String artist = e[3].length() > 0 ? e[3] : channelAuthor;
                items.add(new AudioItem(e[0], e[1], e[2], artist, channelTitle, e[4], "", TrackType.URL));
            }
        }

        /** The playlist, or null when addTracks failed or was cancelled. */
        public Playlist build() {
            // PENDING (fromResources only) and DONE both produce a playlist.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist(items);
            // Without a playlistId, the path serves as the id.
            p.id = playlistId != null ? playlistId : path;
            p.title = title;
            p.path = path;
            p.folder = folder == null ? "" : folder;
            p.kind = kind;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Goes through setCurrentIndex, so an out-of-range builder value leaves the new
            // playlist with -1.
            p.setCurrentIndex(currentTrack);
            p.currentPosition = currentPosition;
            p.lastSaved = lastSaved;
            p.description = description;
            p.category = category;
            p.author = author;
            p.language = language;
            p.website = website;
            return p;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public synchronized void cancel() {
            // Only unfinished work can be cancelled, so a DONE or FAILED result is kept.
            if (state == PlaylistLoader.LoaderState.PENDING || state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files folder and loads it back, with the
     * time its content was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED before load() or save() and they return without doing anything.
         * Otherwise start() moves to RUNNING from any other state, DONE and FAILED included, so
         * one loader can run again.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The saved time of the file last loaded or saved, ms since the epoch. */
        public long timestamp;

        /**
         * What save() writes; null with the no-argument constructor.
         */
        private final Playlist playlist;
        /**
         * Set only by a load() that succeeds.
         */
        private Playlist loaded;

        public PlaylistLoader() {
            this.playlist = null;
        }

        public PlaylistLoader(Playlist p) {
            this.playlist = p;
        }

        private static AtomicFile file(Context ctx, String fileName) {
            // The file lives in the app's files folder and is wrapped in AtomicFile, so a write
            // that fails leaves the previous content in place.
            return new AtomicFile(new File(ctx.getFilesDir(), fileName));
        }

        /** Reads the file; FileNotFoundException when it is absent, IOException when unreadable. */
        public void load(Context ctx, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            AtomicFile f = file(ctx, fileName);
            try {
                // An IllegalArgumentException comes from valueOf when a mode or kind name is
                // unknown. It is wrapped, like JSON errors, so callers see only IOException.
                JSONObject o = new JSONObject(new String(f.readFully(), StandardCharsets.UTF_8));
                Playlist p = fromJson(o);
                // A file without savedTime falls back to the file's modification time.
                timestamp = o.has("savedTime") ? o.getLong("savedTime") : f.getBaseFile().lastModified();
                // Setting lastSaved means a later save of this same playlist keeps this saved
                // time.
                p.lastSaved = timestamp;
                loaded = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Reached only on success; every failure path has already set FAILED and thrown.
            finish();
        }

        /** The playlist load() read. */
        public Playlist getPlaylist(Context ctx) throws IOException {
            // Throws until a load() has succeeded.
            if (loaded == null) {
                throw new IOException("no playlist loaded");
            }
            // playerState is not stored in the JSON, and it is reset to Stopped on each call.
            loaded.playerState = AudioService.State.Stopped;
            return loaded;
        }

        /** Writes the playlist given to the constructor; its saved time is kept once set. */
        public void save(Context ctx, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            // The first save stamps the current time. A playlist that was loaded, or saved before,
            // writes its existing lastSaved again, so the time does not move forward.
            long savedTime = playlist.lastSaved > 0 ? playlist.lastSaved : System.currentTimeMillis();
            byte[] data;
            try {
                data = toJson(playlist, savedTime).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                // The file is not touched when the JSON cannot be built.
                state = LoaderState.FAILED;
                throw new IOException("cannot write playlist " + fileName, e);
            }
            AtomicFile f = file(ctx, fileName);
            FileOutputStream out = f.startWrite();
            try {
                out.write(data);
                f.finishWrite(out);
            } catch (IOException e) {
                // failWrite abandons the new data, so the old file remains.
                f.failWrite(out);
                state = LoaderState.FAILED;
                throw e;
            }
            // lastSaved and timestamp change only after finishWrite has succeeded.
            playlist.lastSaved = savedTime;
            timestamp = savedTime;
            finish();
        }

        private boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish() {
            // Only RUNNING becomes DONE, so a FAILED or CANCELLED state set during the work stays.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static String str(JSONObject o, String key) throws JSONException {
            // A missing key or a JSON null both give null rather than text.
            return o.isNull(key) ? null : o.getString(key);
        }

        /**
         * The play order, lastSaved and playerState are not written, so a reloaded SHUFFLE list
         * plays in list order until shuffle() is called. A null field value makes put drop the
         * key, and str then reads it back as null.
         */
        private static JSONObject toJson(Playlist p, long savedTime) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("format", "acc-playlist");
            o.put("version", 1);
            o.put("savedTime", savedTime);
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("path", p.path);
            o.put("folder", p.folder);
            o.put("kind", p.kind.name());
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("currentTrack", p.currentTrack);
            o.put("currentPosition", p.currentPosition);
            o.put("description", p.description);
            o.put("category", p.category);
            o.put("author", p.author);
            o.put("language", p.language);
            o.put("website", p.website);
            JSONArray a = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("uri", item.uri);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                i.put("genre", item.genre);
                // The type is stored as its token and read back with TrackType.fromToken.
                i.put("type", item.type.token());
                a.put(i);
            }
            o.put("items", a);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            // A missing items array gives an empty playlist.
            JSONArray a = o.optJSONArray("items");
            for (int n = 0; a != null && n < a.length(); n++) {
                JSONObject i = a.getJSONObject(n);
                items.add(new AudioItem(str(i, "uri"), str(i, "title"), str(i, "description"),
                        str(i, "artist"), str(i, "album"), str(i, "year"), str(i, "genre"),
                        TrackType.fromToken(str(i, "type"))));
            }
            Playlist p = new Playlist(items);
            p.id = str(o, "id");
            p.title = str(o, "title");
            p.path = str(o, "path");
            p.folder = o.optString("folder", "");
            // A missing kind or mode falls back to its default, while an unknown name throws
            // IllegalArgumentException, which load() wraps.
            p.kind = PlaylistKind.valueOf(o.optString("kind", PlaylistKind.AUTOMATIC.name()));
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            // Applied after the items exist, so setCurrentIndex can check the index against the
            // loaded size; a missing or out-of-range value leaves -1.
            p.setCurrentIndex(o.optInt("currentTrack", -1));
            p.currentPosition = o.optInt("currentPosition", 0);
            p.description = str(o, "description");
            p.category = str(o, "category");
            p.author = str(o, "author");
            p.language = str(o, "language");
            p.website = str(o, "website");
            return p;
        }
    }
}
