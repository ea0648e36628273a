/*
 * Parameterized Robolectric test that launches each screen as the launcher would, with the example
 * server running and every media source faked to 60 seconds. It waits for the track list, then
 * drives buttons, the options menu and the rows' long-press menus as a user would. It checks the
 * resulting AudioService state, stored preferences, toasts, started services and started
 * activities. Helpers rebuild the menus the way the framework builds them when they open, and they
 * read rows through the RecyclerView's PlaylistAdapter.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;
import java.util.List;

/** Each screen's music controls, modes, sound setting and sharing, driven as a user drives them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenControlsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Reuses ScreensTest's list, so both tests cover the same screens.
        return ScreensTest.screens();
    }

    private final Class<? extends Activity> screen;
    private HttpServer examples;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenControlsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // The shadow player sees a 60000 ms duration and no preparation delay for any source, so
        // playback can start immediately.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        examples = AppHost.serveExamples();
        controller = AppHost.launch(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        activity = controller.get();
        AppHost.awaitList(activity);
    }

    @After
    public void tearDown() {
        // The screen is torn down before the example server it may still be using is stopped.
        controller.pause().stop().destroy();
        if (examples != null) {
            examples.stop(0);
        }
    }

    @Test
    public void buttonsDriveTheServiceAndTheModesToggle() {
        // The same service instance is inspected after every click, since clicks act on it rather
        // than replace it.
        AudioService service = AppHost.service(AudioService.class);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(screen.getName(), service.getPlaylist().id);
        int first = service.getPlaylist().getCurrentIndex();
        click(R.id.next);
        assertEquals(first + 1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(first, service.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());

        SharedPreferences prefs = activity.getSharedPreferences("com.brarodor.acc.AudioActivity", Context.MODE_PRIVATE);
        // Two clicks are expected to turn shuffle on and then off again. The toast, the playlist,
        // the service and the "PLAYLIST_MODE" preference must agree, and the preference stores the
        // mode's toString.
        Object[][] shuffles = {{Playlist.ShuffleMode.SHUFFLE, R.string.audio_shuffle_is_on},
                {Playlist.ShuffleMode.SEQUENTIAL, R.string.audio_shuffle_is_off}};
        for (Object[] step : shuffles) {
            click(R.id.indicator_shuffle);
            assertEquals(activity.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], service.getPlaylist().shuffleMode);
            assertEquals(step[0], service.getShuffleMode());
            assertEquals(step[0].toString(), prefs.getString("PLAYLIST_MODE", null));
        }
        // Three clicks are expected to step through ONE_TRACK, ALL_TRACKS and OFF, checked in the
        // same four places, with "REPEAT_MODE" as the preference key.
        Object[][] repeats = {{Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song},
                {Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs}, {Playlist.RepeatMode.OFF, R.string.repeat_is_off}};
        for (Object[] step : repeats) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], service.getPlaylist().repeatMode);
            assertEquals(step[0], service.getRepeatMode());
            assertEquals(step[0].toString(), prefs.getString("REPEAT_MODE", null));
        }

        // The options menu sets the same modes, shows them checked, and stops the player.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu is rebuilt and prepared for each check, so the checked state shows what
        // onPrepareOptionsMenu reads from the current modes.
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        // Running pending work lets the stop reach the service before its state is read.
        AppHost.pump(100);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void setsEachSoundTypeFromTheContextMenuAndRefusesALiveStream() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With storage mounted and WRITE_SETTINGS left at MODE_DEFAULT, the outcome falls back to
        // the permission, which is granted only after the dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        int row = row(false);
        AudioItem item = item(row);
        int[][] types = {{RingtoneManager.TYPE_RINGTONE, R.string.audio_context_menu_ringtone},
                {RingtoneManager.TYPE_NOTIFICATION, R.string.audio_context_menu_notification_sound},
                {RingtoneManager.TYPE_ALARM, R.string.audio_context_menu_alarm_sound}};
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // For each sound type, the test picks the row's menu entry and expects a
        // SetRingtoneService start carrying the item, a folder and the type. It then waits up to
        // 10 seconds of real time for that type's default URI to be set, and checks that the
        // latest MediaStore insert carries the item's title. Only the ringtone pass goes through
        // the dialogs, because the permissions granted there stay granted.
        for (int[] type : types) {
            activity.onContextItemSelected(contextItem(row, type[1]));
            if (type[0] == RingtoneManager.TYPE_RINGTONE) {
                // The first time, the screen asks for the right to write settings, then for storage.
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                AppHost.pump(0);
                // The positive button is expected to start the system write-settings screen for a
                // result. Granting the permission and then delivering RESULT_OK stands in for the
                // user coming back.
                Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                app.grantPermissions(Manifest.permission.WRITE_SETTINGS);
                shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
                app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_GRANTED});
            }
            Intent sent = app.peekNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
            assertEquals(item.uri, ((AudioItem) sent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
            assertNotNull(sent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
            assertEquals(type[0], sent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
            Uri sound = null;
            for (long end = System.currentTimeMillis() + 10000; sound == null && System.currentTimeMillis() < end; ) {
                AppHost.pump(50);
                sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type[0]);
            }
            assertNotNull(sound);
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            assertEquals(item.title, inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        }

        // The check is skipped when the screen has no live stream row.
        int stream = row(true);
        if (stream >= 0) {
            activity.onContextItemSelected(contextItem(stream, R.string.audio_context_menu_alarm_sound));
            // No service start and a toast naming the alarm sound show that the stream was
            // refused.
            assertNull(app.peekNextStartedService());
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        int row = row(false);
        activity.onContextItemSelected(contextItem(row, R.string.audio_context_menu_share));
        assertEquals(activity.getString(R.string.listening_to, item(row).title), sharedText());

        RecyclerView list = activity.findViewById(R.id.recycler);
        // Tapping the row starts that track, and 300 ms of pumping lets the service report it as
        // now playing.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AppHost.pump(300);
        String playing = AppHost.service(AudioService.class).getNowPlayingText();
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals(activity.getString(R.string.listening_to, playing), sharedText());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // 100 ms of pumping lets the click's work reach the service before the caller asserts.
        AppHost.pump(100);
    }

    /** The screen's options menu, as it is built and prepared when it opens. */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private AudioItem item(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** The first row holding a bundled track, or a live stream; -1 if none. */
    private int row(boolean liveStream) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            AudioItem item = item(i);
            if (liveStream ? item.type.isLiveStream() : item.isAsset()) {
                return i;
            }
        }
        return -1;
    }

    /** The entry of a row's long-press menu (built as the row builds it) with the given title. */
    private MenuItem contextItem(int row, int title) throws ReflectiveOperationException {
        // The framework's ContextMenuBuilder is not public API, so it is loaded by name and built
        // through reflection with the activity as its context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their displayed title. If none matches, the AssertionError
            // fails the test and names the missing entry.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No context menu entry " + activity.getString(title));
    }

    /** The text of the ACTION_SEND the screen started. */
    private String sharedText() {
        // The latest started activity must be a plain-text ACTION_SEND, and its EXTRA_TEXT is what
        // the screen shared.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("text/plain", started.getType());
        return started.getStringExtra(Intent.EXTRA_TEXT);
    }
}
