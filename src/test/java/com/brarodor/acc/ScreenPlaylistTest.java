/*
 * Tests the Audio459376 screen against the example feed that AppHost.serveExamples serves. A first
 * start must request /feed.xml, list three rows and write a non-empty JSON file in the app's files
 * directory. A later start with the server stopped must still show those rows, and the refresh
 * item must request the feed again. The intent saved in the playback notification must reopen the
 * screen on the tapped track. Each test starts with an empty record of served paths, and tearDown
 * stops the server unless a test has already stopped it and nulled the field.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/**
 * The expandable screen Audio459376: its podcast entry is expanded, saved, reloaded and refreshed;
 * the playback notification opens it again on the playing track.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaylistTest {
    /**
     * Set to null by laterStartAdoptsTheSavedListWithoutTheFeed once it stops the server, so
     * tearDown does not stop it a second time.
     */
    private HttpServer examples;
    /**
     * The file the screen keeps its list in; the first test requires it to be absent before launch
     * and non-empty afterwards.
     */
    private final File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio459376_playlist.json");

    @Before
    public void setUp() {
        // Every media source reports a 60000 ms duration and zero preparation delay, so a tapped
        // row can start playing without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        examples = AppHost.serveExamples();
        // Emptied here so a later check for /feed.xml reflects only requests made during this
        // test.
        AppHost.served.clear();
    }

    @After
    public void tearDown() {
        if (examples != null) {
            examples.stop(0);
        }
    }

    /**
     * Launches the screen with the given intent, then pumps 1500 ms so the work started at launch
     * has run before the caller inspects the list.
     */
    private ActivityController<Audio459376> start(Intent intent) {
        ActivityController<Audio459376> controller = AppHost.launch(Audio459376.class, intent);
        AppHost.pump(1500);
        return controller;
    }

    private static RecyclerView list(ActivityController<Audio459376> controller) {
        return controller.get().findViewById(R.id.recycler);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this throws
     * for such a position.
     */
    private static String title(ActivityController<Audio459376> controller, int position) {
        RecyclerView.ViewHolder row = list(controller).findViewHolderForAdapterPosition(position);
        return ((TextView) row.itemView.findViewById(R.id.audio_row_title)).getText().toString();
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesTheList() {
        assertTrue(!saved.exists());
        ActivityController<Audio459376> controller = start(new Intent());
        assertEquals(3, list(controller).getAdapter().getItemCount());
        assertEquals("Episode 1: Low Tone", title(controller, 0));
        assertEquals("Episode 2: Higher Tone", title(controller, 1));
        assertEquals("E Tone", title(controller, 2));
        assertTrue(AppHost.served.contains("/feed.xml"));
        assertTrue(saved.length() > 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void laterStartAdoptsTheSavedListWithoutTheFeed() {
        // The first run writes the saved file; the short pump lets it finish before the server
        // stops, leaving that file as the only source of rows.
        start(new Intent()).pause().stop().destroy();
        AppHost.pump(200);
        examples.stop(0);
        examples = null;

        ActivityController<Audio459376> controller = start(new Intent());
        assertEquals(3, list(controller).getAdapter().getItemCount());
        assertEquals("Episode 2: Higher Tone", title(controller, 1));
        controller.pause().stop().destroy();
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        ActivityController<Audio459376> controller = start(new Intent());
        // Cleared after the first load, so the next check proves that refresh itself requested the
        // feed.
        AppHost.served.clear();
        Toolbar bar = controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        // onOptionsItemSelected must return true for the refresh item, which is taken from the
        // app-compat action bar's menu.
        assertTrue(controller.get().onOptionsItemSelected(bar.getMenu().findItem(R.id.refresh)));
        AppHost.pump(1500);
        assertTrue(AppHost.served.contains("/feed.xml"));
        assertEquals(3, list(controller).getAdapter().getItemCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void notificationOpensTheScreenShowingThePlayingTrack() {
        ActivityController<Audio459376> controller = start(new Intent());
        // Tapping row 1, "Episode 2: Higher Tone", starts playback, and the notification read
        // below is expected to come from it.
        list(controller).findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.pump(500);
        // Robolectric destroys a service at its last unbind even when it was started; on a device
        // the started service plays on, so a binding is held while the screen is gone (Back).
        ServiceConnection keep = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, AudioService.class), keep, Context.BIND_AUTO_CREATE);
        controller.pause().stop().destroy();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content PendingIntent is unwrapped to the Intent it was built from,
        // which must carry fromNotification set to true.
        Intent content = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertTrue(content.getBooleanExtra("fromNotification", false));
        // Relaunching with that exact intent must put the playing track's title into track_title,
        // even though the first screen was destroyed.
        ActivityController<Audio459376> opened = start(content);
        String shown = ((TextView) opened.get().findViewById(R.id.track_title)).getText().toString();
        assertTrue(shown, shown.contains("Episode 2: Higher Tone"));
        opened.pause().stop().destroy();
        // Released only after the reopened screen has been checked, because this binding is what
        // kept the service alive in between.
        app.unbindService(keep);
    }
}
