/*
 * Runs one set of tests over six IntentService playlist managers, each test looping over MANAGERS.
 * Manager pairs each class with its number string and with method references for status, set and
 * get, since the six expose differently named static methods. start() builds a service, gives it a
 * base context whose Resources return a generated feed for the track arrays, then sends the
 * intent. await() waits for the worker thread and idles the main looper so the local broadcasts
 * arrive. A loopback HttpServer serves a two-item RSS feed, and can hold the response so a CANCEL
 * arrives during a running expand.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The six playlist managers driven as their screens drive them: the screens' actions and extras
 * in, the managers' local broadcasts and stored status out. Each test runs over all six.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Shared prefix for the extras of every manager; only action and broadcast names carry the
     * manager's number.
     */
    private static final String X = "com.brarodor.acc.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Resource ids made up for this test, which only the overridden getStringArray in start()
     * recognises.
     */
    private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;

    /** One manager and the static calls its screen makes on it. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String n;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<? extends IntentService> type, String n, Function<ContextWrapper, PlaylistStatus> status,
                Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            this.n = n;
            this.status = status;
            this.set = set;
            this.get = get;
        }

        /**
         * For n "459374" this gives "com.brarodor.acc.Audio459374.PlaylistManager.", and file()
         * gives "Audio459374_playlist.json".
         */
        String prefix() {
            return "com.brarodor.acc.Audio" + n + ".PlaylistManager.";
        }

        String file() {
            return "Audio" + n + "_playlist.json";
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audio459293_PlaylistManager.class, "459293", Audio459293_PlaylistManager::getStatus,
                Audio459293_PlaylistManager::setLoadedPlaylist, Audio459293_PlaylistManager::getLoadedPlaylist),
        new Manager(Audio459374_PlaylistManager.class, "459374", Audio459374_PlaylistManager::readStatus,
                Audio459374_PlaylistManager::setCurrentPlaylist, Audio459374_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio459375_PlaylistManager.class, "459375", Audio459375_PlaylistManager::readStatus,
                Audio459375_PlaylistManager::setCurrentPlaylist, Audio459375_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio459376_PlaylistManager.class, "459376", Audio459376_PlaylistManager::readStatus,
                Audio459376_PlaylistManager::setLoadedPlaylist, Audio459376_PlaylistManager::getLoadedPlaylist),
        new Manager(Audio459379_PlaylistManager.class, "459379", Audio459379_PlaylistManager::readStatus,
                Audio459379_PlaylistManager::setSharedPlaylist, Audio459379_PlaylistManager::getSharedPlaylist),
        new Manager(Audio459394_PlaylistManager.class, "459394", Audio459394_PlaylistManager::readStatus,
                Audio459394_PlaylistManager::setLoadedPlaylist, Audio459394_PlaylistManager::getLoadedPlaylist),
    };

    /**
     * Two items whose enclosures become the two tracks of an expanded playlist; the second track's
     * uri is checked after expanding.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<title>Example Feed</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Volatile because server threads read these latches while the cancel test replaces them for
     * each manager.
     */
    private volatile CountDownLatch feedRequested = new CountDownLatch(1);
    private volatile CountDownLatch feedReleased = new CountDownLatch(1);
    private HttpServer server;
    private String feedUrl;

    @Before
    public void setUp() throws Exception {
        // One receiver and one filter take the five broadcasts of all six managers.
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS)
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(m.prefix() + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Any query string holds the reply, not only "?slow".
            if (exchange.getRequestURI().getQuery() != null) { // "?slow": held until the test lets it go
                feedRequested.countDown();
                try {
                    // The 10-second cap stops a request from blocking forever if the test never
                    // releases it.
                    feedReleased.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases any held request before stopping the server.
        feedReleased.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A playlist as a screen builds it: its class name as id, one remote track. */
    private Playlist playlist(Manager m, long lastSaved) {
        Playlist.Builder b = new Playlist.Builder("com.brarodor.acc.Audio" + m.n, "Audio " + m.n);
        b.path = "Audio" + m.n + "/playlist_886839_739462_" + m.n;
        // The load test passes 0, which it expects to load as fresh, and a time two days back,
        // which it expects to be stale.
        b.lastSaved = lastSaved;
        return b.addTracks(new String[] {url("/track.mp3")}, new String[] {"Track"}, new String[] {""},
                new String[] {"url"}).build();
    }

    private Intent intent(Manager m, String action, String file) {
        Intent i = new Intent(m.prefix() + "action." + action, null, app, m.type);
        // Leaving FILENAME out is how the save test reaches its missing-filename error.
        if (file != null)
            i.putExtra(X + "FILENAME", file);
        return i;
    }

    /** The EXPAND a screen sends: its template in the static slot, its four arrays, save after. */
    private Intent expand(Manager m) {
        // The template has only a path and an id; its tracks come from the four array ids, which
        // the overridden Resources answer.
        Playlist.Builder b = new Playlist.Builder(app);
        b.path = "Audio" + m.n + "/playlist_886839_739462_" + m.n;
        b.playlistId = "com.brarodor.acc.Audio" + m.n;
        // The manager reads the template from this static slot, so it must be set before the
        // EXPAND is started.
        m.set.accept(b.build());
        Intent i = intent(m, "EXPAND", m.file());
        i.putExtra(X + "FILES_RES_ID", FILES);
        i.putExtra(X + "TITLES_RES_ID", TITLES);
        i.putExtra(X + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
        i.putExtra(X + "TRACK_TYPES_RES_ID", TYPES);
        i.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return i;
    }

    /**
     * Starts the intent on a new manager. The screens' track arrays name a podcast feed whose port
     * is only known at run time, so the manager's resources answer those four arrays here.
     */
    private ServiceController<? extends IntentService> start(Manager m, Intent intent) {
        // Clears the shared list so each run sees only its own broadcasts; the cancel test reuses
        // one controller and lets the list grow instead.
        received.clear();
        ServiceController<? extends IntentService> c = Robolectric.buildService(m.type, intent).create();
        Resources base = app.getResources();
        // Worked case: FILES gives {feedUrl}, TYPES gives {"podcast"}, and TITLES and DESCRIPTIONS
        // give {"Feed"}, making one podcast track that names the feed.
        Resources arrays = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == FILES ? new String[] {feedUrl} : id == TYPES ? new String[] {"podcast"}
                        : new String[] {"Feed"};
            }
        };
        // Replaces the ContextWrapper's base after create() and before the start command, so
        // intent handling resolves resources through this wrapper.
        ReflectionHelpers.setField(c.get(), "mBase", new ContextWrapper(app.getBaseContext()) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        });
        // Queues the intent to the IntentService worker thread; handling is asynchronous, so
        // callers must await().
        c.startCommand(0, 1);
        return c;
    }

    /** Waits until the manager's worker thread has handled every queued intent, then delivers the broadcasts. */
    private void await(ServiceController<? extends IntentService> c) throws InterruptedException {
        // The worker handles messages in order, so the posted countdown runs only after every
        // intent queued before it has been handled.
        Looper worker = ReflectionHelpers.getField(c.get(), "mServiceLooper");
        CountDownLatch idle = new CountDownLatch(1);
        new Handler(worker).post(idle::countDown);
        // Fails the test if the worker is still busy after 10 seconds.
        assertTrue(idle.await(10, TimeUnit.SECONDS));
        // Local broadcasts sent from the worker are delivered on the main looper, so it must be
        // idled before received is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> run(Manager m, Intent intent) throws InterruptedException {
        ServiceController<? extends IntentService> c = start(m, intent);
        await(c);
        c.destroy();
        // Returns a copy, so the next start() clearing received cannot change it.
        return new ArrayList<>(received);
    }

    private static void assertBroadcast(Manager m, String name, String status, Intent broadcast) {
        // The manager number is the failure message, which tells which of the six failed.
        assertEquals(m.n, m.prefix() + "broadcast." + name, broadcast.getAction());
        if (status != null)
            assertEquals(m.n, status, broadcast.getStringExtra(X + "STATUS"));
    }

    @Test
    public void loadReportsFreshMissingAndStaleFiles() throws Exception {
        for (Manager m : MANAGERS) {
            new Playlist.PlaylistLoader(playlist(m, 0)).save(app, m.file());
            Intent load = intent(m, "LOAD", m.file());
            // A one-day MAX_AGE turns the two-day-old save below into STALE.
            load.putExtra(X + "MAX_AGE_MILLISECS", DAY);
            List<Intent> out = run(m, load);
            assertEquals(m.n, 1, out.size());
            assertBroadcast(m, "PLAYLIST_LOADED", null, out.get(0));
            assertEquals(m.n, "com.brarodor.acc.Audio" + m.n, out.get(0).getStringExtra(X + "PLAYLIST_ID"));
            assertEquals(m.n, PlaylistStatus.FRESH, m.status.apply(app));
            assertEquals(m.n, 1, m.get.get().size());

            // No MAX_AGE extra; the file does not exist, so the status is NOT_FOUND.
            out = run(m, intent(m, "LOAD", "Audio" + m.n + "_missing.json"));
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "NOT_FOUND", out.get(0));

            new Playlist.PlaylistLoader(playlist(m, System.currentTimeMillis() - 2 * DAY)).save(app, m.file());
            out = run(m, load);
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "STALE", out.get(0));
            assertEquals(m.n, PlaylistStatus.STALE, m.status.apply(app));
        }
    }

    @Test
    public void expandFetchesTheFeedAndSaves() throws Exception {
        for (Manager m : MANAGERS) {
            feedUrl = url("/feed.xml");
            List<Intent> out = run(m, expand(m));
            // Expects two broadcasts in order: the expanded playlist first, then the save.
            assertEquals(m.n, 2, out.size());
            assertBroadcast(m, "PLAYLIST_EXPANDED", null, out.get(0));
            assertEquals(m.n, "com.brarodor.acc.Audio" + m.n, out.get(0).getStringExtra(X + "PLAYLIST_ID"));
            assertBroadcast(m, "PLAYLIST_SAVED", null, out.get(1));
            Playlist expanded = m.get.get();
            assertEquals(m.n, 2, expanded.size());
            assertEquals(m.n, "http://127.0.0.1/2.mp3", expanded.getItem(1).uri);
            // AudioService is handed the expanded playlist, not the template it was built from.
            Map<String, Playlist> inService = ReflectionHelpers.getStaticField(AudioService.class, "loadedPlaylists");
            assertSame(m.n, expanded, inService.get(expanded.id));
            assertTrue(m.n, new File(app.getFilesDir(), m.file()).exists());
            assertEquals(m.n, PlaylistStatus.SAVED, m.status.apply(app));

            // The server has no context at this path and replies with an error status, so
            // expanding fails and nothing is saved.
            feedUrl = url("/missing.xml");
            out = run(m, expand(m));
            assertEquals(m.n, 1, out.size());
            assertBroadcast(m, "ERROR", "ERROR_EXPANDING", out.get(0));
        }
    }

    @Test
    public void saveWritesThePlaylistOrReportsWhatIsMissing() throws Exception {
        for (Manager m : MANAGERS) {
            m.set.accept(playlist(m, 0));
            List<Intent> out = run(m, intent(m, "SAVE", m.file()));
            assertBroadcast(m, "PLAYLIST_SAVED", null, out.get(0));
            assertEquals(m.n, m.file(), out.get(0).getStringExtra(X + "FILENAME"));
            Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
            reader.load(app, m.file());
            assertEquals(m.n, 1, reader.getPlaylist(app).size());

            // No FILENAME extra, so the save fails.
            out = run(m, intent(m, "SAVE", null));
            assertBroadcast(m, "ERROR", "ERROR_SAVING", out.get(0));
            // A filename but no playlist in the static slot also fails.
            m.set.accept(null);
            out = run(m, intent(m, "SAVE", m.file()));
            assertBroadcast(m, "ERROR", "ERROR_SAVING", out.get(0));
        }
    }

    /** A CANCEL reaches the running expand once; an EXPAND queued after it is cancelled once too. */
    @Test
    public void cancelStopsARunningExpandWithOneError() throws Exception {
        for (Manager m : MANAGERS) {
            // New latches for each manager, since the previous manager's run has already counted
            // them down.
            feedRequested = new CountDownLatch(1);
            feedReleased = new CountDownLatch(1);
            feedUrl = url("/feed.xml?slow");
            ServiceController<? extends IntentService> c = start(m, expand(m));
            // Waits until the server is holding the feed request, so the expand is mid-fetch when
            // CANCEL arrives.
            assertTrue(m.n, feedRequested.await(10, TimeUnit.SECONDS));
            // Start id 2, sent while the worker thread is still blocked in the feed request.
            c.withIntent(intent(m, "CANCEL", null)).startCommand(0, 2);
            // Lets the held request finish so the worker can return and handle what is queued.
            feedReleased.countDown();
            await(c);
            // Exactly one error for the cancelled expand; the held request's completion adds no
            // further broadcast.
            assertEquals(m.n, 1, received.size());
            assertBroadcast(m, "ERROR", "CANCELLED_EXPANDING", received.get(0));
            assertEquals(m.n, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));

            // received is not cleared here, so the second error sits at index 1. feedReleased is
            // already at zero, so this request is not held.
            c.withIntent(expand(m)).startCommand(0, 3);
            await(c);
            assertEquals(m.n, 2, received.size());
            assertBroadcast(m, "ERROR", "CANCELLED_EXPANDING", received.get(1));
            c.destroy();
        }
    }
}
