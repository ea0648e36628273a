/*
 * Plays the tracks of a Playlist with one MediaPlayer at a time, as a service that screens both
 * bind to and start. Commands arrive as start intents (play, pause or resume, stop, previous,
 * next) and as direct calls from bound screens. Each change of state, title, track, position or
 * error goes out as a local broadcast with the default category. A playlist missing from the
 * static loadedPlaylists map is requested through the PendingIntent in the play intent, and it is
 * played once onPlaylistLoaded posts it to the main thread. The service stays in the foreground
 * while its state is anything but Stopped.
 */
package com.brarodor.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Playback service the screens bind to and start. It plays the playlist it is given with a
 * MediaPlayer, reports through local broadcasts and keeps a foreground notification while a
 * track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing is set before prepareAsync and Playing once onPrepared starts the player; name()
     * of the value is what EXTRA_STATE carries in state broadcasts.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.brarodor.acc.audio.action.START";
    public static final String ACTION_PLAY = "com.brarodor.acc.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.brarodor.acc.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.brarodor.acc.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.brarodor.acc.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.brarodor.acc.audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = "com.brarodor.acc.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.brarodor.acc.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.brarodor.acc.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.brarodor.acc.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.brarodor.acc.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brarodor.acc.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.brarodor.acc.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.brarodor.acc.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.brarodor.acc.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.brarodor.acc.extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = "com.brarodor.acc.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.brarodor.acc.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.brarodor.acc.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.brarodor.acc.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // Playlists handed over by the managers, by id, and the running service (main thread only).
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this service; the
     * runnable posted by onPlaylistLoaded reaches the service through it and does nothing while it
     * is null.
     */
    private static AudioService instance;

    /** Where the next prepared track starts, in ms; reset to 0 once used. */
    public int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * Set by setAutoResume; when true, play starts the current track at playlist.currentPosition,
     * which ACTION_PAUSE saves.
     */
    private boolean autoResume;
    /**
     * Position handed from prepare to onPrepared; 0 or less starts the track from its beginning.
     */
    private int seekOnPrepare;
    /**
     * Decides whether stop() also stops the service; while unbound, onUnbind stops it only when
     * the state is Stopped.
     */
    private boolean bound;
    /**
     * Id awaited from a manager; it is non-null only between handlePlay asking for the playlist
     * and its arrival or cancelPendingPlaylist.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Listens for the manager's failure broadcasts while a playlist is awaited; registered only
     * when the play intent names a manager prefix.
     */
    private BroadcastReceiver playlistReceiver;

    /** Called by the managers on their worker thread when a playlist has been loaded. */
    public static void onPlaylistLoaded(final Playlist p) {
        // handlePlay reads the map on the main thread while managers write it from worker threads,
        // so both sides lock it.
        synchronized (loadedPlaylists) {
            loadedPlaylists.put(p.id, p);
        }
        // Service state is touched only on the main thread, so the hand-over is posted there; with
        // no service running the playlist simply stays in the map for a later PLAY.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistLoaded(p);
                }
            }
        });
    }

    /** Called by the managers on their worker thread with a newly expanded playlist: kept as a loaded one. */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on the next bind; a service with a track
        // loaded keeps running unbound until stop() ends it.
        bound = false;
        if (state == State.Stopped) {
            stopSelf();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and is ignored.
        String action = (intent == null ? null : intent.getAction());
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause toggles: Playing pauses and saves the position into the playlist for
            // autoResume, Paused resumes, and Preparing or Stopped ignore it.
            if (state == State.Playing) {
                player.pause();
                if (playlist != null) {
                    playlist.currentPosition = player.getCurrentPosition();
                }
                setState(State.Paused);
            } else if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist moves its own index first, then prepare loads whatever index it
                // reports, always from position 0.
                playlist.previous();
                prepare(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                prepare(playlist.getCurrentIndex(), 0);
            }
        }
        // Not sticky, so a killed service is not restarted without a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters any waiting receiver so LocalBroadcastManager keeps no reference to the
        // destroyed service.
        cancelPendingPlaylist();
        releasePlayer();
        state = State.Stopped;
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void handlePlay(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // -1 means no index was given; play then uses the playlist's current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // A new PLAY replaces any playlist still being awaited.
        cancelPendingPlaylist();
        // Only a different id switches playlists; the same id or no id keeps the current playlist
        // with its index and position.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist loaded;
            synchronized (loadedPlaylists) {
                loaded = loadedPlaylists.get(id);
            }
            if (loaded == null) {
                // Wait for the manager to load the playlist; onPlaylistLoaded then plays it.
                pendingPlaylistId = id;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                // The title from the intent is shown while the playlist loads.
                setNowPlayingText(title == null ? "" : title);
                String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
                if (prefix != null) {
                    playlistReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            cancelPendingPlaylist();
                            sendError(getString(R.string.audio_error_playlist_not_loaded));
                        }
                    };
                    // The manager's broadcasts are named by its prefix; either PLAYLIST_NOT_LOADED
                    // or ERROR ends the wait with an error broadcast of this service.
                    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction(prefix + "broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // A cancelled PendingIntent ends the wait at once instead of waiting for a
                        // playlist that will not come.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        cancelPendingPlaylist();
                        sendError(getString(R.string.audio_error_playlist_not_loaded));
                    }
                }
                return;
            }
            playlist = loaded;
        }
        play(index);
    }

    /**
     * Plays p only when it is the awaited one, using the index saved with the request; otherwise p
     * only fills an empty playlist slot and never replaces one in use.
     */
    private void playlistLoaded(Playlist p) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id)) {
            int index = pendingTrackIndex;
            // The pending id is cleared before play, so a second delivery of the same playlist
            // finds nothing pending and does not restart it.
            cancelPendingPlaylist();
            playlist = p;
            play(index);
        } else if (playlist == null) {
            playlist = p;
        }
    }

    private void cancelPendingPlaylist() {
        pendingPlaylistId = null;
        if (playlistReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * Resolves the index, resumes a paused player when the same track is asked for, and otherwise
     * prepares the track afresh. Example: paused on index 2, PLAY with -1 resolves to 2 and only
     * calls start(); PLAY with 3 prepares track 3 from startPosition.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // An index the playlist rejects falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resuming needs both the same index and the same item, so a list that changed under the
        // index is prepared afresh.
        if (state == State.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // startPosition is a one-shot start set from outside; autoResume of the current track
        // overrides it with the saved position.
        int position = startPosition;
        if (autoResume && playlist.isCurrentIndex(index)) {
            position = playlist.currentPosition;
        }
        prepare(index, position);
    }

    /** Loads the playlist's track at index into a new player, which starts once prepared. */
    private void prepare(int index, int position) {
        // An index with no item leaves the current player and state untouched.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Only one player exists at a time; callbacks from a released one fail the mp != player
        // checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        seekOnPrepare = position;
        // startPosition is consumed here, so it affects only this one preparation.
        startPosition = 0;
        currentItem = item;
        // A track with an empty title shows its uri instead.
        setNowPlayingText(item.title.isEmpty() ? item.uri : item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Preparing moves the service into the foreground through setState before the asynchronous
        // load starts.
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder when it has one; e.g. folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally whether or not setDataSource succeeded.
                    afd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // prepareAsync returns at once; onPrepared or onError finishes the work.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Failing to set the source stops playback and broadcasts an error naming the track.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that prepare has since replaced.
        if (mp != player) {
            return;
        }
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // next with TRACK_ENDED reports whether there is a track to go on to, by the playlist's
        // own repeat and shuffle rules; false, or no playlist, stops playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The current track cannot be played: stop, then report it (after Stopped, which blanks the title). */
    private void fail() {
        String title = nowPlayingText;
        stop();
        sendError(getString(R.string.audio_error_playing, title));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        // A bound screen keeps the service alive; onUnbind stops it later because the state is
        // then Stopped.
        if (!bound) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        // Each state other than Stopped calls startForeground again, which refreshes the
        // notification's icon and title; removal is left to stop() and onDestroy.
        if (newState != State.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so receiving filters have to list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // The channel is created on each call from Android O on; creating an existing id again is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist id is the class name of the screen that owns it.
        Intent intent = new Intent();
        // The content intent reopens that screen with fromNotification set; FLAG_IMMUTABLE exists
        // only from M, so it is added there.
        intent.setClassName(this, playlist.id);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The small icon shows play while Playing and pause in every other state.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts p without starting playback; the same playlist (same id) keeps the loaded track. */
    public void setPlaylist(Playlist p) {
        // When p is the same playlist but its current item is not the loaded track, p's index is
        // moved to that track: the old index if p holds it there, else where indexOf finds it.
        // Example: track X at 4 in the old list and at 5 in p; p.getItem(4) is not X, so the index
        // becomes 5.
        if (p != null && currentItem != null && state != State.Stopped && p.isSamePlaylist(playlist)
                && !AudioItem.areSame(p.getCurrentItem(), currentItem)) {
            int index = playlist.getCurrentIndex();
            if (!AudioItem.areSame(p.getItem(index), currentItem)) {
                index = p.indexOf(currentItem);
            }
            p.setCurrentIndex(index);
        }
        playlist = p;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is prepared (Playing or Paused). */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    /** The current track plays from a network URL. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isShareableUrl();
    }

    public int getCurrentPosition() {
        // -1 without a prepared track, because the player is then null or not yet prepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Seeks only with a prepared track; the broadcast carries the requested ms, not where the
        // player actually lands.
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults are OFF and, below, SEQUENTIAL.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** With true, the next PLAY of the current track resumes its saved position. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
