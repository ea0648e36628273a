/*
 * Downloads one file per request intent on a single worker thread, writing to a .part file that is
 * renamed once complete. Cancel intents are handled on the main thread by recording a per-URI
 * timestamp that the worker checks between reads, and by disconnecting the running connection when
 * its URI matches. Each outcome is a local broadcast named by the BROADCAST prefix plus
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, carrying every extra of the request. The
 * service stops itself when the count of queued requests drops to zero.
 */
package com.brarodor.acc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts that carry every extra of the request. CANCEL is handled at once, also while a
 * download of that URI runs.
 */
public class FileDownloader extends Service {
    public static final String ACTION_CANCEL = "com.brarodor.acc.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.brarodor.acc.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP = "com.brarodor.acc.extra.TIMESTAMP";

    /** Time of the latest cancel for each URI: it cancels the requests made before it. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Requests accepted but not yet finished; stopSelf is called when it returns to zero.
     */
    private final AtomicInteger queued = new AtomicInteger();
    private ExecutorService worker;
    /**
     * Volatile because the worker writes these two fields and onStartCommand reads them on the
     * main thread to disconnect a cancelled download.
     */
    private volatile String runningUri;
    private volatile HttpURLConnection connection;
    /**
     * Latest start id; stopSelf with it stops the service only if no newer start command arrived
     * since.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running download and drops the requests still queued.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A cancel without a timestamp uses the current time, so it cancels every request of
            // that URI made up to this moment.
            cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            HttpURLConnection running = connection;
            // The cancel is recorded before the disconnect, so the read that then fails is
            // reported as CANCELLED rather than as an error.
            if (uri.equals(runningUri) && (running != null)) {
                running.disconnect();
            }
            // With nothing queued the service can stop right after a cancel.
            if (queued.get() == 0) {
                stopSelf(startId);
            }
        } else {
            queued.incrementAndGet();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    if (queued.decrementAndGet() == 0) {
                        stopSelf(lastStartId);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    /**
     * A request is cancelled by a cancel stamped at or after its own time. Example: request at
     * 1000 and cancel at 1200 gives cancelled; a new request at 1500 for the same URI is not.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancels.get(uri);
        return (cancelled != null) && (cancelled >= timestamp);
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A missing timestamp is 0, so any recorded cancel of the URI cancels the request.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Data goes to the .part file, so a file at TO_PATH exists only when complete.
        File part = new File(file.getPath() + ".part");
        runningUri = uri;
        try {
            if (isCancelled(uri, timestamp)) {
                send(request, "CANCELLED", null);
                return;
            }
            send(request, "DOWNLOADING", null);
            HttpURLConnection http = open(uri, request.getStringExtra("com.brarodor.acc.extra.ACCEPT_HEADER"));
            connection = http;
            int code = http.getResponseCode();
            // Any status outside 2xx is an error, including a 3xx left after the fifth redirect.
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + " " + uri);
            }
            String type = http.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra("com.brarodor.acc.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable type " + type + " " + uri);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = http.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                // Cancellation is checked before each read, so a cancel stops the loop within one
                // buffer.
                while (!isCancelled(uri, timestamp) && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Progress broadcasts are limited to one per 250 ms.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        Intent progress = new Intent();
                        progress.putExtra("com.brarodor.acc.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.brarodor.acc.extra.TOTAL_BYTES", total);
                        send(request, "PROGRESS", progress);
                    }
                }
            }
            // A cancel that arrives during the last read still discards the file.
            if (isCancelled(uri, timestamp)) {
                part.delete();
                send(request, "CANCELLED", null);
            } else if (part.renameTo(file)) {
                send(request, "DOWNLOADED", null);
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // Every I/O failure, including the one caused by a cancel's disconnect, removes the
            // partial file; a cancel covering this request turns the report into CANCELLED.
            part.delete();
            if (isCancelled(uri, timestamp)) {
                send(request, "CANCELLED", null);
            } else {
                Intent error = new Intent();
                error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
                send(request, "ERROR", error);
            }
        } finally {
            // Cleared so that a later cancel cannot disconnect a finished or different download.
            connection = null;
            runningUri = null;
        }
    }

    /** Opens the URI, following redirects also from http to https. */
    private HttpURLConnection open(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            // Redirects are followed here because HttpURLConnection does not follow ones that
            // change protocol.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            int code = http.getResponseCode();
            String location = http.getHeaderField("Location");
            // Returns the first answer that is not a redirect, or the answer after five followed
            // redirects; download then treats a remaining 3xx code as an error.
            if ((code < 300) || (code > 399) || (location == null) || (redirects >= 5)) {
                return http;
            }
            http.disconnect();
            // A relative Location resolves against the current URL.
            url = new URL(url, location);
        }
    }

    private void send(Intent request, String result, Intent extras) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can match the broadcast to their request.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
