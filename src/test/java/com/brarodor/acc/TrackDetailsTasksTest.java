/*
 * Checks AssetInfoTask, which reads an asset file descriptor, and FileMetadataTask, which reads a
 * path or URL. Each task hands one TrackDetails, or null, to an InfoCallback. Each test tags a
 * data source in Robolectric's metadata shadow, runs a task, and uses await to poll until the
 * Recorder holds exactly one call. Tagged sources give artist, album and year; an untagged path
 * gives null; a source with only a date tag takes its year from that date and leaves the artist
 * empty.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackDetailsTasksTest {

    /** Collects what the task hands its callback. */
    private static final class Recorder implements InfoCallback {
        final List<TrackDetails> calls = new ArrayList<>();

        @Override
        public void onTrackInfo(TrackDetails details) {
            calls.add(details);
        }
    }

    private static void await(Recorder recorder) throws InterruptedException {
        // Up to 200 rounds of a 50 ms sleep and a main looper idle, about 10 s, so the background
        // work and its posted result both get to run.
        for (int i = 0; i < 200 && recorder.calls.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one call is required, so a second delivery already recorded by now also fails
        // here.
        assertEquals(1, recorder.calls.size());
    }

    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetAndFileGiveArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track5.wav");
        // Tagged under the same descriptor, offset and length that the task receives, so the
        // shadow matches the source the task opens.
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "A", "B", "2001");
        Recorder asset = new Recorder();
        new AssetInfoTask(asset).execute(new AssetFileDescriptor[]{afd});
        await(asset);
        assertEquals("A", asset.calls.get(0).artist);
        assertEquals("B", asset.calls.get(0).album);
        assertEquals("2001", asset.calls.get(0).year);

        File file = File.createTempFile("track", ".mp3");
        tag(DataSource.toDataSource(file.getPath()), "C", "D", "2002");
        Recorder path = new Recorder();
        new FileMetadataTask(path).execute(new String[]{"file://" + file.getPath()});
        await(path);
        assertEquals("C", path.calls.get(0).artist);
        assertEquals("D", path.calls.get(0).album);
        assertEquals("2002", path.calls.get(0).year);
    }

    @Test
    public void untaggedTrackGivesNullAndDateStandsInForYear() throws Exception {
        Recorder untagged = new Recorder();
        // No tags exist for this path, and the callback must receive null rather than empty
        // details.
        new FileMetadataTask(untagged).execute(new String[]{"/sdcard/untagged.mp3"});
        await(untagged);
        assertNull(untagged.calls.get(0));

        String url = "http://127.0.0.1:1/dated.mp3";
        // Keyed by the URL with an empty header map, the form under which the test expects the
        // task to open a URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new java.util.HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_DATE, "20010101T000000.000Z");
        Recorder dated = new Recorder();
        new FileMetadataTask(dated).execute(new String[]{url});
        await(dated);
        // Worked example: the date 20010101T000000.000Z gives year 2001, and the missing artist
        // tag comes back as an empty string, not null.
        assertEquals("2001", dated.calls.get(0).year);
        assertTrue(dated.calls.get(0).artist.isEmpty());
    }
}
