/*
 * Checks HtmlFetchTask against a local HttpServer that answers only at /7.html, and checks
 * TrackMetadata.parse directly. The stream uri handed to the task ends in /stream, so the success
 * case holds only if the task fetches /7.html on the same host and port. A Recorder turns the
 * listener calls into strings, and the failure cases expect an error with a code followed by a
 * result: -1 for an unusable page or an HTTP error, -2 when nothing listens, -3 for a non-http
 * scheme.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
    private HttpServer server;

    /** Records the calls in order, as "error uri code" and "result". */
    private static final class Recorder implements HtmlFetchTask.ResultListener {
        /**
         * Records calls in the order they arrive; metadata keeps the last value passed to
         * onResult.
         */
        final List<String> calls = new ArrayList<>();
        TrackMetadata metadata;

        @Override
        public void onResult(TrackMetadata metadata) {
            this.metadata = metadata;
            calls.add("result");
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    }

    /** Serves body at /7.html on 127.0.0.1 and returns the stream uri of that server. */
    private String serve(int status, String body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back into the returned uri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Runs the task as the screens do and waits for its result on the main looper. */
    private static Recorder fetch(String uri) throws InterruptedException {
        Recorder recorder = new Recorder();
        new HtmlFetchTask(recorder).execute(new String[]{uri});
        // Polls at most 200 times at 50 ms, about ten seconds, and idles the main looper each time
        // so results posted there are delivered. It stops as soon as a "result" call has been
        // recorded.
        for (int i = 0; i < 200 && !recorder.calls.contains("result"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recorder;
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamStatusPageGivesSongListenersAndBitrate() throws Exception {
        // The page's seven comma fields are read in the order asserted below. The title field
        // keeps its own comma, and &amp; is decoded to &.
        String uri = serve(200, "<html><body>3,1,10,100,2,128,Test Artist - Test, Song &amp; Co</body></html>");

        Recorder recorder = fetch(uri);

        assertEquals(List.of("result"), recorder.calls);
        assertEquals("Test Artist - Test, Song & Co", recorder.metadata.getStreamTitle());
        assertEquals(3, recorder.metadata.currentListeners);
        assertEquals(1, recorder.metadata.streamStatus);
        assertEquals(10, recorder.metadata.peakListeners);
        assertEquals(100, recorder.metadata.maxListeners);
        assertEquals(2, recorder.metadata.uniqueListeners);
        assertEquals(128, recorder.metadata.bitrate);
    }

    @Test
    public void failuresReportTheStreamUriAndCodeThenNoMetadata() throws Exception {
        // A page without the seven fields counts as code -1.
        String page = serve(200, "<html><body>hello</body></html>");
        assertEquals(List.of("error " + page + " -1", "result"), fetch(page).calls);
        server.stop(0);
        server = null;

        // A 404 reply counts as -1, like a bad page, even though its body would parse.
        String missing = serve(404, "3,1,10,100,2,128,Song");
        assertEquals(List.of("error " + missing + " -1", "result"), fetch(missing).calls);
        server.stop(0);
        server = null;
        // Nothing listens there any more: transient.
        assertEquals(List.of("error " + missing + " -2", "result"), fetch(missing).calls);

        // The rtsp scheme is refused with -3.
        assertEquals(List.of("error rtsp://127.0.0.1/stream -3", "result"), fetch("rtsp://127.0.0.1/stream").calls);
    }

    @Test
    public void parseTakesOnlySevenFieldsWithNumbersAndNeverGivesEmpty() {
        // Six fields or a non-numeric field give null. An empty title is accepted. empty() returns
        // one shared instance, which is never the object parse returns.
        assertNull(TrackMetadata.parse("3,1,10,100,2,128"));
        assertNull(TrackMetadata.parse("3,1,ten,100,2,128,Song"));
        TrackMetadata offline = TrackMetadata.parse("0,0,10,100,0,128,");
        assertEquals("", offline.getStreamTitle());
        assertEquals(0, offline.streamStatus);
        assertNotSame(TrackMetadata.empty(), offline);
        assertTrue(TrackMetadata.empty() == TrackMetadata.empty());
    }
}
