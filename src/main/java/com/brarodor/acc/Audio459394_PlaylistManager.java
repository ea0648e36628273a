/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through in-process local broadcasts. Callers start it with ACTION_* intents
 * (createLoadIntent builds a load request), and onHandleIntent dispatches by action. The resulting
 * Playlist is kept in the static loadedPlaylist, and later EXPAND and SAVE requests work on that
 * shared playlist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can query
 * progress from any context. Cancellation arrives through onStartCommand on the main thread, which
 * flags the running loader or expander; the worker thread checks those flags after each operation.
 */
package com.brarodor.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues each start request and hands it to onHandleIntent one at a time on a single
 * worker thread, so load, expand and save never overlap each other; only onStartCommand and
 * onDestroy run alongside them, on the main thread.
 */
public class Audio459394_PlaylistManager extends IntentService
{
    /**
     * ACTION_* values are accepted in start intents and BROADCAST_* values are the actions of the
     * replies; the EXTRA_* keys serve both directions, e.g. EXTRA_FILENAME is read from requests
     * and echoed in loaded, saved and error broadcasts.
     */
    public static final String ACTION_LOAD = "com.brarodor.acc.Audio459394.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.brarodor.acc.Audio459394.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.brarodor.acc.Audio459394.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.brarodor.acc.Audio459394.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.brarodor.acc.Audio459394.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.brarodor.acc.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.brarodor.acc.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.brarodor.acc.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brarodor.acc.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brarodor.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brarodor.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brarodor.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.brarodor.acc.PlaylistManager.extra.STATUS";
    private static final String PREFS_FILE_NAME = "com.brarodor.acc.Audio459394.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, applied only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the value last written by setStatus; broadcastError and the NOT_LOADED broadcast read
     * it to tell receivers why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are written on the worker thread and read or changed on the main thread by
     * onStartCommand and onDestroy, hence volatile; cancelled is set by a CANCEL request.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistLoader loader;
    // The most recently loaded or expanded Playlist, shared with the rest of the app.
    private static Playlist loadedPlaylist;

    /**
     * Creates an Intent asking {@link Audio459394_PlaylistManager} to load a Playlist without a max age.
     * @param context PlaylistManager's context
     * @param filename Filename to load the Playlist from
     * @return Intent                               
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The zero max age written below makes loadPlaylist skip the staleness check, unlike a
        // load intent without that extra, which falls back to DEFAULT_MAX_AGE_MILLISECS.
        Intent intent = new Intent(Audio459394_PlaylistManager.ACTION_LOAD, null, context,
                Audio459394_PlaylistManager.class);
        intent.putExtra(Audio459394_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio459394_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio459394_PlaylistManager() {
        super("Audio459394_PlaylistManager");
    }

    /**
     * Returns a Playlist only when loading neither failed nor was cancelled and the file is young
     * enough; other paths return null, and all but cancellation leave ERROR_LOADING, STALE or
     * NOT_FOUND as the status. The loader is kept in the field so a CANCEL can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            playlist = null;
        } else {
            try {
                // Captured before load, so the time spent loading does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // If loading was cancelled, return no Playlist without setting a status.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = currentTime - loader.timestamp;
                    // Example with the default 86,400,000 ms: a file stamped 25 hours (90,000,000
                    // ms) earlier is too old, so STALE and null; a timestamp later than
                    // currentTime gives a negative age and is treated as stale too. A maxAgeMS of
                    // 0 or less skips the check.
                    if (maxAgeMS > 0 &&
                            (playlistAge < 0 || playlistAge > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is handed the playlist here, before onHandleIntent sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Return the current status of this service recorded in Shared Preferences.
     * @param contextWrapper the context to use when getting at Shared Preferences
     * @return PlaylistStatus -- UNKNOWN if a status hasn't been set yet
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value rather than the field, so it works without a service instance;
        // Enum.valueOf throws IllegalArgumentException for a stored string that is not a
        // PlaylistStatus name, so only setStatus should write this key.
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsKeyPrefix() {
        // Yields the preferences file name followed by a dot.
        return PREFS_FILE_NAME + ".";
    }

    /**
     * EXPAND and SAVE requests operate on whatever is stored here; the field is static, so it is
     * shared with callers outside the service and outlives any one service instance.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Saves the playlist to the given file; broadcasts an error if the arguments are invalid or saving fails.
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename ends in ERROR_SAVING; the error broadcast
        // carries that status and the filename when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        Intent broadcastIntent;
        // SAVING is recorded before the loader is replaced, so onDestroy, which skips cancelling
        // while the status is SAVING, leaves this write running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Receivers of PLAYLIST_SAVED get only the filename, not a playlist id.
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Audio459394_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        // Updates the field first, then the persisted copy; commit() writes synchronously on the
        // worker thread, so any readStatus call made after a broadcast sees the status set before
        // it.
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(Audio459394_PlaylistManager.PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast always carries the current status name, letting receivers tell cancellation
     * (CANCELLED_*) from failure (ERROR_*); filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio459394_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio459394_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio459394_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers go through readStatus, so they report the last status persisted by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any intent reaches onHandleIntent, so every later
        // broadcast has a manager; these broadcasts reach only receivers registered in this
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is cancelled unless a save is in progress, so
        // stopping the service does not abort a write; a busy expander is cancelled regardless.
        if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() ||
                loader.isPending()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Intent broadcastIntent;
        // Resource IDs stay 0 except on the EXPAND path.
        int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio459394_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load, including the filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio459394_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMS = intent.getLongExtra(Audio459394_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // Error if no filename specified
                if (filename == null || "".equals(filename)) {
                    // Error -- no file to load from!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Check to see if we were cancelled at the end of loading the Playlist. If we were,
                    // broadcast the cancellation and return.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())) ) {
                        // Cancellation overrides the result: even a successfully loaded playlist
                        // is dropped and reported through an error broadcast with
                        // CANCELLED_LOADING instead of LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast that the Playlist has been loaded properly.
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The Playlist wasn't loaded (but might not be out of date): broadcast that.
                        broadcastIntent = new Intent();
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Audio459394_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static loadedPlaylist, so a LOAD or setLoadedPlaylist
                // must come first; without it the request ends in ERROR_EXPANDING with no playlist
                // id.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String filename = null;
                // If no Playlist has been loaded, the expand operation fails.
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource-ID extras are needed: a missing one stays 0, which names
                    // no resource, and getStringArray throws Resources.NotFoundException for an ID
                    // it cannot find.
                    filesResId = intent.getIntExtra(Audio459394_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(Audio459394_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(Audio459394_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(Audio459394_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Audio459394_PlaylistManager.EXTRA_FILENAME);
                    // Saving afterwards needs the flag set and a filename other than ""; a null
                    // filename passes this test and then ends in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename)) &&
                            (intent.getBooleanExtra(Audio459394_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL arriving on the main thread can call
                            // cancel() while tracks are being added.
                            expander = new Playlist.Builder(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Playback fields are copied so the expanded playlist keeps the
                                // current track, position, shuffle and repeat settings of the one
                                // it replaces.
                                this.expander.currentTrack = playlist.currentTrack;
                                this.expander.shuffleMode = playlist.shuffleMode;
                                this.expander.currentPosition = playlist.currentPosition;
                                this.expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions,
                                        trackTypes).build();
                            }
                        } 
                    }
                    // Check to see if we were cancelled while expanding the Playlist. If we were
                    // report an error with an indication that the operation was cancelled.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success the order is: EXPANDED status, AudioService update,
                        // loadedPlaylist replaced, then the EXPANDED broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update the state of AudioService's copy of the Playlist with the results
                        // of playlist expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast that the Playlist has been expanded.
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, as on the load path, so receivers read the
                            // expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save follows the EXPANDED broadcast, so the status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, and receivers get EXPANDED before
                        // SAVED or ERROR.
                        if (saveAfterExpanding) {
                            // Save the expanded Playlist directly on the service thread.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } 
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio459394_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is recorded here and again inside savePlaylist; with no loaded playlist
                // or no filename, savePlaylist turns it into ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio459394_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (Audio459394_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Here only for consistency -- cancelling will normally be handled 
                // in onStartCommand().
                ;
            }
        }
    }

    /**
     * Runs on the main thread as soon as the service is started, before the intent is queued, so
     * CANCEL acts on the operation currently running on the worker instead of waiting behind it;
     * the CANCEL intent is still passed to super and later reaches the empty branch in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
             if (Audio459394_PlaylistManager.ACTION_CANCEL.equals(action)) {
                 cancelled = true;
                 // If we're actively loading, this will interrupt that.
                 if (loader != null) {
                     // Writing the state directly makes loader.isCancelled() true, which
                     // onHandleIntent checks once loading returns.
                     loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                 }
                 if (expander != null) {
					expander.cancel();
                }
                 // stopSelf() asks the service to stop, which leads to onDestroy and its own
                 // cancellation of any loader or expander still busy.
                 stopSelf();
             }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
