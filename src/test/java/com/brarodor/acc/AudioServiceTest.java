/*
 * Drives AudioService under Robolectric the way the app's screens do: it binds with the START
 * intent, hands over a Playlist, then sends play, pause, next, previous and stop actions as start
 * commands and runs the main looper after each one. A single receiver records every state,
 * position and error broadcast in arrival order, so tests can compare whole state sequences.
 * ShadowMediaPlayer gives each source a fixed length, so moving the looper clock past that length
 * ends a track. Per-source exceptions and scheduled errors reproduce failures. setUp builds and
 * binds a new service for each test, and tearDown destroys it.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Serves as the playlist id and also as the class name that the notification's content intent
     * must open.
     */
    private static final String SCREEN = "com.brarodor.acc.Audio459293";
    /**
     * Length in milliseconds that every media source reports; idling for DURATION + 100 ms carries
     * a track past its end so completion fires.
     */
    private static final int DURATION = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast received, in order; states() picks the state changes out of it.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Robolectric's MediaPlayer stand-in: every data source is a track of DURATION ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // A single filter covers the three broadcast actions the tests inspect.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // The DEFAULT category lets broadcasts that carry it match; an intent category that is
        // missing from the filter stops the match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Bound as the screens bind, with the START intent.
        Intent bind = new Intent(AudioService.ACTION_START, null, context, AudioService.class);
        // create() runs only onCreate; the bind is done by hand on the next line with the same
        // START intent.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // Takes the service instance as a bound screen would, through the binder's
        // serviceReference.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            types[i] = files[i].startsWith("http") ? "url" : "asset";
        }
        return new Playlist.Builder(id, null).addTracks(files, titles, null, types).build();
    }

    /** What a screen does on play: hand over the playlist, then start the PLAY action. */
    private void play(Playlist p, int index) {
        service.setPlaylist(p);
        // Resets the start position to 0 and turns auto-resume off before each PLAY, so every call
        // begins the same way whatever an earlier call left behind.
        service.startPosition = 0;
        service.setAutoResume(false);
        Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
        intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", index);
        // Flags 0 and start id 1 go through onStartCommand; idle() then runs the prepare and start
        // callbacks that playback posts to the main looper.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void send(String action) {
        controller.withIntent(new Intent(action, null, context, service.getClass())).startCommand(0, 1);
        idle();
    }

    /**
     * Runs only the tasks due at the current clock time; tests that need a track to finish use
     * idleFor to move the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only the STATE extra of state-change broadcasts, so position and error broadcasts
     * never appear in the compared list.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.brarodor.acc.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playSendsPreparingThenPlayingAndShowsTheNotification() {
        Playlist p = playlist(SCREEN, "track1.ogg", "track1.ogg");
        // Plays index 1, so the expected title "Track 1" shows that the TRACK_INDEX extra picked
        // the track.
        play(p, 1);

        assertEquals("[Preparing, Playing]", states().toString());
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, content.getComponent().getClassName());
        assertTrue(content.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseTwiceResumesAndStopRemovesTheNotification() {
        play(playlist(SCREEN, "track1.ogg"), 0);
        // Sending the same pause action twice toggles playback: the first pauses and the second
        // resumes, as the Paused, Playing pair in the expected states shows.
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        send(service.getPauseAction());
        assertTrue(service.isPlaying());
        send(service.getStopAction());

        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        assertTrue(service.isStopped());
        // A stopped service reports position -1, not 0.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        Playlist p = playlist(SCREEN, "track1.ogg", "track1.ogg", "track1.ogg");
        play(p, 0);
        send(service.getNextAction());
        assertEquals(1, p.getCurrentIndex());
        send(service.getPreviousAction());
        assertEquals(0, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The last track ends: OFF stops, ONE_TRACK replays it, ALL_TRACKS wraps to the first.
        play(p, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(p, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertTrue(service.isPlaying());
        assertEquals(2, p.getCurrentIndex());

        // The mode changes without a new play, so the next completion of track 2 wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertTrue(service.isPlaying());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void seekToSendsPositionChanged() {
        play(playlist(SCREEN, "track1.ogg"), 0);
        send(service.getPauseAction());
        // The seek is made while paused, so the position read back stays at 400 and is not moved
        // on by playback.
        service.seekTo(400);
        idle();

        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_POSITION_CHANGED, last.getAction());
        assertEquals(400, last.getIntExtra("com.brarodor.acc.extra.SEEK_POSITION", 0));
        assertEquals(400, service.getCurrentPosition());
    }

    @Test
    public void unplayableTrackSendsErrorAfterStopped() {
        String url = "http://127.0.0.1:9/missing.mp3";
        // Makes preparing this URI throw, so playback fails before it reaches Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(url)), new IOException("refused"));
        play(playlist(SCREEN, url), 0);

        assertEquals("[Preparing, Stopped]", states().toString());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, last.getAction());
        assertEquals("Unable to play Track 0", last.getStringExtra("com.brarodor.acc.extra.ERROR_MESSAGE"));
        // A track that never started leaves no foreground notification.
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());

        // A player error in the middle of the track also stops and reports it.
        String broken = "http://127.0.0.1:9/broken.mp3";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // Schedules a player error 300 ms into the track; idling for 400 ms below passes that
        // point.
        info.scheduleErrorAtOffset(300, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(broken)), info);
        // Clearing drops the first run's broadcasts, so the states checked next belong to the
        // second run only.
        broadcasts.clear();
        play(playlist(SCREEN, broken), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("[Preparing, Playing, Stopped]", states().toString());
        assertEquals(AudioService.BROADCAST_ERROR, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void samePlaylistHandedOverAgainKeepsTheTrackPlaying() {
        play(playlist(SCREEN, "track1.ogg", "http://127.0.0.1/a.mp3", "track1.ogg"), 2);
        AudioItem item = service.getCurrentItem();
        // A screen reloads its list (a new object, same id) and hands it over, as on PLAYLIST_LOADED.
        Playlist reloaded = playlist(SCREEN, "track1.ogg", "http://127.0.0.1/a.mp3", "track1.ogg");
        // The new object has the same id, so the service swaps in the list but keeps the current
        // item and playback. The expected states show no second Preparing.
        service.setPlaylist(reloaded);
        idle();

        assertSame(reloaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertSame(item, service.getCurrentItem());
        assertEquals(2, reloaded.getCurrentIndex());
        assertEquals("[Preparing, Playing]", states().toString());
    }

    @Test
    public void playOfAPlaylistNotYetLoadedWaitsForTheManager() {
        // The download-autoplay intent names a playlist the service does not hold yet.
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", 1);
        intent.putExtra("com.brarodor.acc.extra.PLAYLIST_ID", SCREEN + ".pending");
        intent.putExtra("com.brarodor.acc.extra.TITLE", "Waiting");
        // The service holds no playlist under this id, so it only shows the TITLE extra and waits.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
        assertEquals("Waiting", service.getNowPlayingText());
        assertFalse(service.isPlaying());

        Playlist p = playlist(SCREEN + ".pending", "track1.ogg", "track1.ogg");
        // These are static hooks, the same ones the managers call; the test expects that, once
        // both have run, the service plays the pending playlist from the index in the earlier
        // intent.
        AudioService.onPlaylistLoaded(p);
        idle();
        AudioService.onPlaylistExpanded(p);

        assertSame(p, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, p.getCurrentIndex());
    }
}
