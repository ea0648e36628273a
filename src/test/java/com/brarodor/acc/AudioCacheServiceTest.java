/*
 * Exercises AudioCacheService against a local HTTP server on a loopback port, whose paths answer
 * with a full track, a 404, an HTML page, a delayed track and a slowly streamed body. Each test
 * drives the service either by passing intents straight to onStartCommand or by calling methods on
 * the bound service object. It then waits for broadcasts, which one local receiver collects into a
 * list in arrival order. The string form of await removes the intent it returns, so a second wait
 * for the same action needs a new broadcast.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** AudioCacheService through its intents and bound calls, its helper services run by AppHost.pump. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 70000 zero bytes served as the track body; the progress notification's maximum must equal
     * this length.
     */
    private static final byte[] AUDIO = new byte[70000];
    /**
     * Every action the receiver listens for; the last is the downloader's progress broadcast,
     * named by its string.
     */
    private static final String[] ACTIONS = {
        AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
        AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
        AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
        "com.brarodor.acc.FileDownloader.broadcast.PROGRESS"};

    /**
     * Filled on the main looper in arrival order; await(String) removes what it returns, find
     * leaves entries in place.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Snapshot of the download notification at the latest progress broadcast, kept because the
     * first test later finds no notification under that id.
     */
    private Notification progressNotification;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // Among ACTIONS only the progress action ends in PROGRESS.
            if (intent.getAction().endsWith("PROGRESS")) {
                // registered after the service's receiver, so the service has posted its notification
                progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which url reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the sleeping handlers run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", ex -> reply(ex, 200, "audio/mpeg", AUDIO));
        // An error status, used by the refused-download test.
        server.createContext("/missing.mp3", ex -> reply(ex, 404, "text/plain", "no".getBytes()));
        // A success status but an HTML content type; the same test expects this to end in an error
        // too.
        server.createContext("/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // The 500 ms delay leaves time to switch cache files or queue another request before the
        // download ends.
        server.createContext("/late.mp3", ex -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then still sends the full reply.
                Thread.currentThread().interrupt();
            }
            reply(ex, 200, "audio/mpeg", AUDIO);
        });
        // Declares 1,000,000 bytes and sends 1000-byte chunks every 20 ms, about 10 s in all, so a
        // cancel arrives mid-transfer.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 1000000);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        AudioCacheService.registerCache("audio_cache.dat", null); // a screen test may have left its map
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // An intent's categories must all be present in the filter, so this keeps broadcasts that
        // carry the default category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // the support LocalBroadcastManager outlives the test's application
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Runs work posted to the main looper during destroy and unregister before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        // A delay of 0 stops at once, even while the slow handler is still writing.
        server.stop(0);
    }

    @Test
    public void downloadsTrackWithProgressThenAnswersAlreadyInCache() throws Exception {
        String uri = url("/track.mp3");
        // Opening a file that does not exist yet answers with an error broadcast, which is taken
        // off the list here.
        service.openCache("audio_cache.dat");
        await(AudioCacheService.BROADCAST_ERROR); // no file yet
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // The start intent puts the service in the foreground under the download notification's
        // id.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        String path = await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // 70000, the length the server sent for the track.
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progressNotification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // the screens look the file up by the item's file name
        assertEquals(path, service.getItemPath(item.fileName));
        // Each finished download is followed by a save of the cache file.
        await(AudioCacheService.BROADCAST_SAVED);

        // download returns true even when the track is already cached.
        assertTrue(service.download(uri, false, false, null));
        assertEquals(path, await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // a request that starts no download leaves the foreground like a finished one
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        // a later download still ends in a save
        service.download(url("/late.mp3"), false, false, null);
        // Looks for a SAVED broadcast that arrived after the late download's DOWNLOADED. The
        // track's DOWNLOADED was removed earlier, so find returns the new one. The loop scans
        // backwards from the newest entry and stops at that index. While downloaded is -1 the loop
        // body never runs and the check keeps polling.
        await(() -> {
            int downloaded = received.indexOf(find(AudioCacheService.BROADCAST_DOWNLOADED));
            for (int i = received.size() - 1; downloaded >= 0 && i > downloaded; i--) {
                if (received.get(i).getAction().equals(AudioCacheService.BROADCAST_SAVED)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void refusedDownloadEndsInErrorAndLeavesItemNotCached() {
        // Each pass awaits and removes one ERROR, so the second URL needs its own new error
        // broadcast.
        for (String uri : new String[] {url("/missing.mp3"), url("/page.mp3")}) {
            // The request is accepted even though the server then refuses it.
            assertTrue(service.download(uri, false, false, null));
            assertNotNull(await(AudioCacheService.BROADCAST_ERROR));
            CacheItem item = service.getItem(uri);
            assertFalse(item.cached);
            assertEquals(CacheItem.Status.ERROR, item.status);
            // No file is left at the item's path.
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cancelsRunningDownload() {
        String uri = url("/slow.mp3");
        service.download(uri, false, false, null);
        // The first progress broadcast shows the transfer is running before the cancel.
        await("com.brarodor.acc.FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(uri).status);
        service.cancelDownload(uri);
        // Cancellation is polled, because the status changes only after the download stops.
        await(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(service.getItem(uri).cached);
        // The cache directory holds nothing, so no partial file remains.
        assertEquals(0, new File(service.getItemPath(uri)).getParentFile().list().length);
    }

    @Test
    public void deletesCachedTrackAndNotAnUnknownOne() {
        String uri = url("/track.mp3");
        service.download(uri, false, false, null);
        String path = await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        assertEquals(path, await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).cached);

        // An unknown URI is refused outright.
        assertFalse(service.deleteItem(url("/unknown.mp3")));
        AppHost.pump(200);
        // The earlier DELETED was removed at its await, so any DELETED found now would be a new
        // one.
        assertNull(find(AudioCacheService.BROADCAST_DELETED));
    }

    @Test
    public void savesCacheAndLoadsItBack() {
        String uri = url("/track.mp3");
        service.openCache("audio_cache.dat");
        await(AudioCacheService.BROADCAST_ERROR); // no file yet
        // Marks the item cached and downloaded by hand, with no transfer.
        service.setItemFlag(uri, true);
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        assertEquals("audio_cache.dat", await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Destroying the service ends its use of the saved file, and the next service has to read
        // it from disk.
        controller.destroy();

        // a new process: nothing registered, a new service opens the file
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
        service.openCache("audio_cache.dat");
        assertEquals("audio_cache.dat", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    }

    @Test
    public void loadCacheMergesAnotherFileAndDeletesIt() {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        service.openCache("Audio_old.dat");
        await(AudioCacheService.BROADCAST_ERROR); // no file yet
        service.setItemFlag(a, true);
        service.openCache("shared_cache.dat"); // saves Audio_old.dat, switches to a new map
        await(AudioCacheService.BROADCAST_SAVED);
        // The new file does not exist yet either, so opening it also ends in an error.
        await(AudioCacheService.BROADCAST_ERROR);
        service.setItemFlag(b, true);

        // Merges the old file's items into the current map.
        service.loadCache("Audio_old.dat");
        assertEquals("Audio_old.dat", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.getItem(a).cached);
        assertTrue(service.getItem(b).cached);
        // The merged file is deleted in the background, so its removal is polled.
        await(() -> !app.getFileStreamPath("Audio_old.dat").exists());
        assertNull(AudioCacheService.getCache("Audio_old.dat"));
        service.loadCache("Audio_old.dat"); // merged files are not asked for again
        AppHost.pump(200);
        // The first LOADED was removed at its await, so none should remain.
        assertNull(find(AudioCacheService.BROADCAST_LOADED));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws IOException {
        String uri = url("/late.mp3");
        service.openCache("first.dat");
        await(AudioCacheService.BROADCAST_ERROR); // no file yet
        service.download(uri, false, false, null);
        // The late server reply keeps the download running while the current cache file changes.
        service.openCache("second.dat"); // before the download ends
        assertEquals("first.dat", await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        await(AudioCacheService.BROADCAST_DOWNLOADED);
        // The current map for second.dat has no entry for the URI.
        assertFalse(service.hasItem(uri));
        // Reading first.dat from disk shows the finished download was recorded there.
        assertTrue(AudioCacheLoader.load(app, "first.dat").isCached(uri));
    }

    @Test
    public void downloadedSendsAutoplayIntent() {
        // The test broadcast that the service should fire once the download finishes.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.brarodor.acc.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("/track.mp3"))
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        await(AudioCacheService.BROADCAST_DOWNLOADED);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The play action is the last broadcast recorded on the application.
        assertEquals("com.brarodor.acc.test.PLAY", sent.get(sent.size() - 1).getAction());
    }

    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // Binds with an empty intent and reads the service back through the binder's reference,
        // the same object a bound client would use.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        return (AudioCacheService) binder.serviceReference.get();
    }

    private void start(Intent intent) {
        // Calls onStartCommand directly with flags 0 and start id 1, without going through the
        // controller.
        service.onStartCommand(intent, 0, 1);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body length, so the client gets a complete response.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Returns the earliest matching broadcast, or null, without removing it.
     */
    private Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /** Takes the first broadcast with this action, waiting for it. */
    private Intent await(String action) {
        // After the wait, find returns the same earliest match, and that match is then taken off
        // the list.
        await(() -> find(action) != null);
        Intent intent = find(action);
        received.remove(intent);
        return intent;
    }

    /** Runs the main looper and the started helper services until done holds, 10 s at most. */
    private void await(BooleanSupplier done) {
        // The deadline is 10000 ms from the first call.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any pumping, so one that already holds returns at once.
        while (!done.getAsBoolean()) {
            // Fails the test with "timed out" once the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.pump(0);
        }
    }
}
