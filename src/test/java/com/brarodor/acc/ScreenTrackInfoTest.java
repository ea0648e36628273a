/*
 * Runs once for each of six screens, given the screen class and the title of a bundled asset's
 * row, and checks the context menu's track info action. setUp makes every asset descriptor resolve
 * to one tagged data source and launches the screen. trackInfo selects the menu entry for a row,
 * requires progress dialog 3 at once, then waits until info dialog 2 shows and dialog 3 is gone.
 * The tests cover tag fields, an asset that cannot be opened, a stream's status where a screen
 * lists "Example Radio", and the failure toast.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;

/** The context menu's "track info" entry of each screen: progress dialog 3, then info dialog 2. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackInfoTest {
    /**
     * name = "{0}" labels each run with its screen class; each two-element array is passed to the
     * constructor as screen and assetTitle.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // screen, title of a bundled asset's row
        return Arrays.asList(new Object[][] {{Audio459293.class, "A Tone"}, {Audio459374.class, "Track One"},
                {Audio459375.class, "A Tone"}, {Audio459376.class, "E Tone"}, {Audio459379.class, "E Tone"},
                {Audio459394.class, "A Tone"}});
    }

    private final Class<? extends Activity> screen;
    private final String assetTitle;
    private HttpServer examples;
    private ActivityController<? extends Activity> controller;

    public ScreenTrackInfoTest(Class<? extends Activity> screen, String assetTitle) {
        this.screen = screen;
        this.assetTitle = assetTitle;
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every asset descriptor the screen opens is one data source, tagged here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Built from the same key "asset" that the transform returns, so these tags match any
        // asset the screen opens. The title tag differs from the row title, so the test can tell
        // which one the dialog shows.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        examples = AppHost.serveExamples();
        // Launched the way the launcher would launch it, then pumped 1500 ms so the list is filled
        // before rows are looked up.
        controller = AppHost.launch(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        AppHost.pump(1500);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        if (examples != null) {
            examples.stop(0);
        }
        // Undoes the descriptor transform from setUp so it cannot reach the next parameter's run.
        DataSource.reset();
    }

    /** The list row of the track with this title, or -1. */
    private int row(String title) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Compares against each adapter item's title field, so with duplicate titles the first
        // matching row wins.
        for (int row = 0; row < adapter.getItemCount(); row++) {
            if (title.equals(adapter.getItem(row).title)) {
                return row;
            }
        }
        return -1;
    }

    /** Selects the "track info" entry (group 6, item id = row) and waits for dialog 2. */
    private Dialog trackInfo(int row) {
        Activity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // The item's group 6 and its id equal to the row are what make the selection a track info
        // request for that row; the order is 0.
        activity.onContextItemSelected(new RoboMenu(activity).add(6, row, 0, R.string.audio_context_menu_track_info));
        // Dialog 3 must already be present right after the selection, before any pumping.
        assertNotNull(shadow.getDialogById(3));
        // Polls for up to 100 pumps of 100 ms; one more pump follows before the showing check.
        for (int i = 0; i < 100 && shadow.getDialogById(2) == null; i++) {
            AppHost.pump(100);
        }
        AppHost.pump(100);
        assertTrue(shadow.getDialogById(2).isShowing());
        // Robolectric's removeDialog forgets the managed dialog without dismissing it.
        assertNull(shadow.getDialogById(3));
        return shadow.getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTracksDetails() {
        Dialog info = trackInfo(row(assetTitle));
        assertEquals(assetTitle, text(info, R.id.title_text));
        assertEquals("Tag Artist", text(info, R.id.artist_text));
        assertEquals("Tag Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        info.dismiss();
        // Drops managed dialog 2 so the next trackInfo waits for a newly built dialog instead of
        // finding this one.
        controller.get().removeDialog(2);

        // An asset that cannot be opened shows its own title, with no details left from before.
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(row(assetTitle)).uri = "missing.ogg";
        // The row is still found because only its uri changed, not its title.
        info = trackInfo(row(assetTitle));
        assertEquals(assetTitle, text(info, R.id.title_text));
        assertEquals("", text(info, R.id.artist_text));
        info.dismiss();
        controller.get().removeDialog(2);

        // The example stream's status page is served on port 8000 (screens without a stream row skip this).
        int stream = row("Example Radio");
        if (stream >= 0) {
            info = trackInfo(stream);
            // The title line joins the station name and the current song from the status page,
            // with a blank line between them.
            assertEquals("Example Radio\n\nExample Artist - Example Song", text(info, R.id.title_text));
            // Only has to contain 128, a value the status page on port 8000 reports.
            assertTrue(text(info, R.id.shoutcast_text).contains("128"));
        }
    }

    @Test
    public void failureRemovesTheProgressDialogAndToasts() {
        // Dialog 3 prepared with no track pending (nothing selected) is the failure path.
        controller.get().showDialog(3);
        // A 300 ms pump is enough for the failure path to remove dialog 3 and show the toast
        // checked below.
        AppHost.pump(300);
        assertNull(shadowOf(controller.get()).getDialogById(3));
        // Compared with the screen's own string resource rather than a literal.
        assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
