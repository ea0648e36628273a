package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String startFeedServer(AtomicInteger requests, Runnable onRequest) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Test Cast</title><itunes:author>Cast Author</itunes:author>"
                + "<item><title>Episode 2</title><description>Second</description>"
                + "<pubDate>Tue, 03 Mar 2020 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"" + base + "/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>Episode 1</title><itunes:author>Guest</itunes:author>"
                + "<pubDate>Sat, 02 Mar 2019 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"" + base + "/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "</channel></rss>";
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (onRequest != null) {
                onRequest.run();
            }
            boolean found = exchange.getRequestURI().getPath().startsWith("/feed");
            byte[] body = (found ? feed : "missing").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return base;
    }

    private static Playlist listOf(int n) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(new AudioItem("http://127.0.0.1/t" + i + ".mp3", "T" + i, "", TrackType.URL));
        }
        return new Playlist(items);
    }

    @Test
    public void fromResourcesBuildsScreenListInOrderWithTypes() {
        Playlist.Builder builder = new Playlist.Builder(ctx);
        builder.path = "Audio459374/playlist_886839_739462_459374";
        builder.playlistId = "com.brarodor.acc.Audio459374";
        Playlist p = builder.fromResources(ctx, R.array.Audio459374_track_files, R.array.Audio459374_track_titles,
                R.array.Audio459374_track_descriptions, R.array.Audio459374_track_types).build();

        assertFalse(Playlist.isExpandable(ctx, R.array.Audio459374_track_types, R.array.Audio459374_track_files));
        assertEquals(3, p.size());
        assertEquals("com.brarodor.acc.Audio459374", p.id);
        assertEquals("Audio459374/playlist_886839_739462_459374", p.path);
        assertEquals("track1.mp3", p.getItem(0).uri);
        assertTrue(p.getItem(0).isAsset());
        assertEquals("Track Two", p.getItem(1).title);
        assertTrue(p.getItem(1).isDownloadable());
        assertEquals("http://localhost:8000/stream", p.getItemUri(2));
        assertTrue(p.getItem(2).type.isLiveStream());
        assertEquals("Live stream", p.getItem(2).description);
    }

    @Test
    public void addTracksTurnsPodcastFeedIntoEpisodes() throws IOException {
        String base = startFeedServer(new AtomicInteger(), null);
        Playlist.Builder builder = new Playlist.Builder("com.brarodor.acc.Audio459374", null);
        Playlist p = builder.addTracks(new String[] {"track1.mp3", base + "/feed.xml"},
                new String[] {"Track One", "Feed"}, new String[] {"", ""},
                new String[] {"asset", "podcast"}).build();

        assertEquals(3, p.size());
        assertEquals("com.brarodor.acc.Audio459374", p.id);
        assertEquals(TrackType.ASSET, p.getItem(0).type);
        AudioItem ep2 = p.getItem(1);
        assertEquals(base + "/ep2.mp3", ep2.uri);
        assertEquals(TrackType.URL, ep2.type);
        assertEquals("Episode 2", ep2.title);
        assertEquals("Second", ep2.description);
        assertEquals("Cast Author", ep2.artist);
        assertEquals("Test Cast", ep2.album);
        assertEquals("2020", ep2.year);
        assertEquals("Guest", p.getItem(2).artist);
        assertEquals("2019", p.getItem(2).year);
    }

    @Test
    public void unreadableFeedOrCancelGivesNoPlaylist() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        String base = startFeedServer(requests, null);
        Playlist.Builder failing = new Playlist.Builder("id", null);
        failing.addTracks(new String[] {base + "/gone.xml"}, new String[] {"Feed"}, new String[] {""},
                new String[] {"podcast"});
        assertNull(failing.build());
        assertFalse(failing.isRunning());

        // cancelled while the first feed is fetched: the second one is never asked for
        final Playlist.Builder[] cancelled = new Playlist.Builder[] {new Playlist.Builder("id", null)};
        stopServer();
        requests.set(0);
        base = startFeedServer(requests, () -> cancelled[0].cancel());
        cancelled[0].addTracks(new String[] {base + "/feed1.xml", base + "/feed2.xml"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"podcast", "podcast"});
        assertTrue(cancelled[0].isCancelled());
        assertNull(cancelled[0].build());
        assertEquals(1, requests.get());
    }

    @Test
    public void saveThenLoadGivesBackTracksModesAndSavedTime() throws IOException {
        Playlist p = new Playlist.Builder(ctx).fromResources(ctx, R.array.Audio459374_track_files,
                R.array.Audio459374_track_titles, R.array.Audio459374_track_descriptions,
                R.array.Audio459374_track_types).build();
        p.id = "com.brarodor.acc.Audio459374";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(ctx, "Audio459374_playlist.json");
        assertTrue(p.lastSaved >= before);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "Audio459374_playlist.json");
        assertFalse(loader.hasFailed());
        assertEquals(p.lastSaved, loader.timestamp);
        Playlist q = loader.getPlaylist(ctx);
        assertTrue(q.isSamePlaylist(p));
        assertTrue(q.hasSameOrder(listOrder(p)));
        assertEquals(3, q.size());
        assertEquals(TrackType.STREAM, q.getItem(2).type);
        assertEquals("Remote file", q.getItem(1).description);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(1, q.getCurrentIndex());
        assertEquals(p.lastSaved, q.lastSaved);
        assertEquals(AudioService.State.Stopped, q.playerState);

        try {
            new Playlist.PlaylistLoader().load(ctx, "Audio459293_playlist.json");
            fail("missing file loaded");
        } catch (FileNotFoundException expected) {
        }
    }

    /** A sequential copy of p, to compare items in list order. */
    private static Playlist listOrder(Playlist p) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            items.add(p.getItem(i));
        }
        return new Playlist(items);
    }

    @Test
    public void resaveKeepsSavedTimeAndBadFileFails() throws IOException {
        Playlist p = listOf(2);
        p.lastSaved = 1000L;
        new Playlist.PlaylistLoader(p).save(ctx, "a.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "a.json");
        new Playlist.PlaylistLoader(loader.getPlaylist(ctx)).save(ctx, "a.json");
        loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "a.json");
        assertEquals(1000L, loader.timestamp);

        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "bad.json"))) {
            out.write("{\"items\":[".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(ctx, "bad.json");
            fail("bad file loaded");
        } catch (FileNotFoundException e) {
            fail("bad file taken for a missing one");
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowRepeatMode() {
        Playlist p = listOf(3);
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = listOf(8);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals("T0", p.getItem(0).title);
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        for (int i = 1; i < 8; i++) {
            assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
            played.add(p.getCurrentIndex());
        }
        assertEquals(8, played.size());
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, p.getCurrentIndex());
        assertTrue(p.previous());
        assertTrue(p.previous());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, p.getCurrentIndex());
    }
}
