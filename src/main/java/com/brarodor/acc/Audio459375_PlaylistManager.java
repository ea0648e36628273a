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
 * This {@link IntentService} handles asynchronous playlist loading and
 * expanding tasks.
 */
public class Audio459375_PlaylistManager extends IntentService {
	/**
	 * Request actions and broadcast actions share this prefix, so receivers can match every
	 * message from this service through getActionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.brarodor.acc.Audio459375.PlaylistManager.";
	
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME =
			"com.brarodor.acc.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID =
			"com.brarodor.acc.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
			"com.brarodor.acc.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			"com.brarodor.acc.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.brarodor.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.brarodor.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.brarodor.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS =
			"com.brarodor.acc.PlaylistManager.extra.STATUS";
	
	public static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String ACTION_PLAYLIST_AVAILABLE =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_PLAYLIST_NOT_AVAILABLE =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String PREFERENCE_NAME =
			"com.brarodor.acc.Audio459375.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with every caller of
	 * getCurrentPlaylist() and setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The loader, the expander, the status and the cancelled flag are volatile because
	 * onStartCommand writes them on the main thread while onHandleIntent uses them on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.Builder expander;
	
	private volatile PlaylistStatus status;
	
	/**
	 * Once set by a CANCEL request, this stays true for the rest of this instance, so later
	 * intents in the same queue also report cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an {@link Audio459375_PlaylistManager} instance.
	 */
	public Audio459375_PlaylistManager() {
		super(Audio459375_PlaylistManager.class.getSimpleName());
		// This only sets the in-memory status; the stored preference keeps its last value until
		// setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns an {@link Intent} to load a playlist with the specified filename.
	 * The maximum age of the playlist is set to <code>0</code>, so the age
	 * check is skipped. <p>The loader may broadcast an
	 * {@link #ACTION_PLAYLIST_AVAILABLE} intent as the result of success, an
	 * {@link #ACTION_PLAYLIST_NOT_AVAILABLE} intent if no playlist was loaded,
	 * or an {@link #ACTION_ERROR} intent in case of an error or
	 * cancellation.</p>
	 * @param context The {@link Context} in which to create the
	 * {@link Intent}.
	 * @param filename The name of the playlist to load.
	 * @return An {@link Intent} to load a playlist with the specified filename
	 * ready to be passed to {@link #startService(Intent)}.
	 * @see #ACTION_ERROR
	 * @see #ACTION_PLAYLIST_AVAILABLE
	 * @see #ACTION_PLAYLIST_NOT_AVAILABLE
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 skips the age check, so a playlist of any age loads.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio459375_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from the specified file.
	 * @param filename The name of the playlist.
	 * @param maxAgeMillis The maximum allowed age of the loaded playlist.
	 * Set to <code>0</code> or less to skip the age check.
	 * @return The loaded {@link Playlist} if successful, otherwise
	 * <code>null</code>.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read leaves the result null and the status unchanged, which is
				// LOADING when called from onHandleIntent.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long playlistTimestamp = loader.timestamp;
						// The age is measured from the start of the load. For example, a timestamp
						// of 5,000 and a start of 8,000 give an age of 3,000 ms. A timestamp in
						// the future gives a negative age, which counts as stale unless the check
						// is skipped.
						long playlistAge = loadStartTime - playlistTimestamp;
						if ((maxAgeMillis <= 0L) ||
							((playlistAge >= 0L) &&
							 (playlistAge <= maxAgeMillis))) {
							playlist = loader.getPlaylist(this);
							// The status is stored before AudioService is notified, so status
							// queries made from that callback already see FRESH.
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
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
	 * Returns the playlist status from preferences.
	 * @param contextWrapper The {@link ContextWrapper} used to read the
	 * preferences.
	 * @return The playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_STATUS)) {
			// valueOf throws if the stored text is not the name of a constant, so renaming a
			// PlaylistStatus constant breaks values that are already saved.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the prefix for {@link Intent} actions originating from the
	 * playlist manager.
	 * @return The prefix for {@link Intent} actions originating from the
	 * playlist manager.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the specified playlist.
	 * @param playlist The playlist to save.
	 * @param filename The name of the playlist file to save.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if ((playlist != null) && (filename != null) &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets and saves a new playlist status.
	 * @param status The playlist status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The status is written to preferences as well as the field so that the static readStatus,
		// isExpanding and similar queries can read it without a running service instance.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so a readStatus call made right after returns the
				// new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts a playlist error.
	 * @param filename The name of the playlist file, or <code>null</code> if
	 * not applicable.
	 * @param playlistId The ID of the playlist, or <code>null</code> if not
	 * applicable.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the current playlist.
	 * @return The current playlist, or <code>null</code> if not available.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a flag indicating whether the playlist expander is currently
	 * expanding a playlist.
	 * @param contextWrapper The {@link ContextWrapper} used to read the
	 * preferences.
	 * @return <code>true</code> if the expander is currently expanding a
	 * playlist, otherwise <code>false</code>.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns a flag indicating whether the playlist loader or expander are
	 * currently loading or expanding a playlist.
	 * @param contextWrapper The {@link ContextWrapper} used to read the
	 * preferences.
	 * @return <code>true</code> if the loader or expander are currently
	 * loading or expanding a playlist, otherwise <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns a flag indicating whether a playlist is currently being saved
	 * or expanded.
	 * @param contextWrapper The {@link ContextWrapper} used to read the
	 * preferences.
	 * @return <code>true</code> if a playlist is currently being saved or
	 * expanded, otherwise <code>false</code>.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so an unfinished write can complete; the
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) &&
				(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancellation counts here whether it came from the flag, from the loader or
					// from the expander.
					if (cancelled || ((loader != null) &&
						loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(
										ACTION_PLAYLIST_AVAILABLE);
								playlistIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist() get the new one.
								currentPlaylist = playlist;
								playlistIntent.putExtra(EXTRA_FILENAME,
										filename);
								playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(playlistIntent);
							}
						} else {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(
									ACTION_PLAYLIST_NOT_AVAILABLE);
							playlistIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							playlistIntent.putExtra(EXTRA_STATUS,
									status.name());
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four IDs must name string-array resources. A missing extra defaults to
					// 0, which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With the flag set, a missing filename still gives true here; savePlaylist
					// then rejects the null name and broadcasts an error.
					boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Builder(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] files, titles, descriptions, types;
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(
										descriptionsResId);
								types = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.website = playlist.website;
								expandedPlaylist =
									expander.addTracks(files, titles, descriptions, types)
									.build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist becomes the expanded one before the
								// broadcast and before any save.
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent processes one
			// intent at a time and would reach it only after the current load or expand.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels whatever the loader or
				// expander still has running.
				stopSelf();
			}
		}
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
