/*
 * An IntentService that loads a playlist file, expands the shared playlist template into tracks
 * read from string-array resources, and saves playlists, handling one queued intent at a time on
 * its worker thread. onHandleIntent picks the job from the intent action. Each step records a
 * PlaylistStatus through setStatus, which keeps it in a volatile field and also commits it to
 * private SharedPreferences, so static helpers such as readStatus and isLoading can query it from
 * other components. Results go out as local broadcasts carrying the filename, the playlist id or
 * the status name. The loaded or expanded playlist lives in a static field shared across service
 * instances. Cancel intents are acted on in onStartCommand, which flags the current loader and
 * expander while a job is still running.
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
 * Loads, expands and saves playlists in the background.
 * 
 * Receive an intent with the action {@link #ACTION_LOAD} in order to load a
 * playlist, and an intent with the action {@link #ACTION_CANCEL} to cancel.
 * 
 * @see #onHandleIntent(Intent)
 * 
 */
public class Audio459379_PlaylistManager extends IntentService {

	private static final String NAME = "com.brarodor.acc.Audio459379.PlaylistManager";
	private static final String PREFERENCES_NAME = NAME;
	private static final String STATUS_KEY = "STATUS";

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It applies only when a load
	 * intent lacks the max-age extra; createLoadIntent always puts 0 there.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L
			* 1000L;
	/**
	 * Actions and broadcasts use this prefix, while extras use the separate EXTRA_PREFIX below, so
	 * receivers must match these exact strings.
	 */
	private static final String ACTION_PREFIX = NAME + '.';

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	/**
	 * Broadcast intents add the default category, so receiver filters that declare it still match.
	 */
	private static final String CATEGORY_BROADCASTS = "android.intent.category.DEFAULT";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.brarodor.acc.PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Assigned in onCreate; every broadcast goes through it, so no broadcast can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/** The playlist that is currently loaded. */
	private static Playlist sharedPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** PlaylistLoader that does the loading and saving work. Can be cancelled. */
	private volatile Playlist.PlaylistLoader loader = null;

	/** Builder that does the work of expanding the shared playlist. */
	private volatile Playlist.Builder expander = null;

	/**
	 * A flag that is set when a cancellation request has been received. If
	 * {@code true}, the job should not be done; loading should not proceed and
	 * an existing {@link #loader} should be cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Create a new Audio459379_PlaylistManager instance.
	 */
	public Audio459379_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio459379_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create an intent to load the playlist specified by the parameter. Include
	 * {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS} extras.
	 * 
	 * @param packageContext
	 * @param filename
	 * @return = an intent that can be launched to load the playlist specified
	 *         by filename.
	 */
	static Intent createLoadIntent(final Context packageContext,
			final String filename) {
		// An explicit intent aimed at this service, so the load runs here whatever other
		// components declare for the action.
		Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Audio459379_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless a load finishes inside the age limit. A max age of zero or less accepts
	 * any age; a negative age (timestamp in the future) counts as stale. With a one-day limit, an
	 * age of 90,000,000 ms gives STALE. A cancelled loader leaves the status unchanged; a failed one
	 * gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Each call replaces any earlier loader, so onStartCommand and onDestroy can only cancel
		// the most recent job.
		this.loader = new Playlist.PlaylistLoader();
		try {
			if (this.loader != null) {
				// The clock is read before load runs, so the age is measured against the moment
				// loading started.
				long endMilliSecs = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long ageMilliSecs = endMilliSecs
							- this.loader.timestamp;
					// With a one-day limit, a timestamp one hour old gives an age of 3,600,000 ms,
					// which passes and yields FRESH.
					if ((maxAgeMilliSecs <= 0)
							|| ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can query it without binding.
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that names no PlaylistStatus
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = cw.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((statusPreferences != null)
				&& statusPreferences.contains(STATUS_KEY)) {
			result = Enum
					.valueOf(PlaylistStatus.class, statusPreferences.getString(
							STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the template that ACTION_EXPAND builds from and the playlist that ACTION_SAVE
	 * writes.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		Audio459379_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without touching the loader; otherwise a successful save gives SAVED and a saved broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Saving replaces this.loader; onDestroy leaves the loader alone while the status is
			// SAVING, so a save in progress is not cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(CATEGORY_BROADCASTS);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusPreferences = this
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			SharedPreferences.Editor statusEditor = statusPreferences.edit();
			if (statusEditor != null) {
				statusEditor.putString(STATUS_KEY, status.name());
				statusEditor.commit();
			}
		}
	}

	/**
	 * Callers set the failing status first, because its name is sent with the broadcast; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(CATEGORY_BROADCASTS);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getSharedPlaylist() {
		return Audio459379_PlaylistManager.sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		// EXPANDING also counts as loading here.
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The expander is cancelled whatever the status, but the loader only when no save is under
		// way.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null)
					&& (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expander != null)
				&& (this.expander.isPending() || this.expander
						.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle intents with an action of {@link #ACTION_LOAD},
	 * {@link #ACTION_EXPAND} or {@link #ACTION_SAVE}. Use the
	 * {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS} extras to
	 * set the filename.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readers see the job as
				// started even when it fails at once.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = this
							.loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked first, so a playlist that finished loading is still
					// dropped once a cancel has arrived. Both fields persist for the life of this
					// service instance.
					if (this.cancelled
							|| ((this.loader != null) && this.loader.isCancelled())
							|| ((this.expander != null) && this.expander
									.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(CATEGORY_BROADCASTS);
						notLoadedIntent.putExtra(EXTRA_STATUS, this.status
								.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(CATEGORY_BROADCASTS);
						// The shared playlist is set before broadcasting, so receivers can fetch
						// it through getSharedPlaylist.
						Audio459379_PlaylistManager.sharedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The loaded playlist serves as a template: its id, title, description, author,
				// category and website carry over, while the tracks come from four string arrays
				// named by resource-id extras.
				Playlist playlistTemplate = Audio459379_PlaylistManager.sharedPlaylist;
				if (playlistTemplate != null) {
					String playlistId = playlistTemplate.id;
					playlist = null;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources = null;
					// A cancel that arrived before expansion ends the job here without reading any
					// resources.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistTemplate.id);
						return;
					} else if (playlistTemplate != null) {
						resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.Builder(
									playlistTemplate.id,
									playlistTemplate.title);
							if (this.expander != null) {
								String[] files = resources
										.getStringArray(filesResourceId);
								String[] titles = resources
										.getStringArray(titlesResourceId);
								String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources
										.getStringArray(typesResourceId);
								this.expander
										.description =
										playlistTemplate.description;
								this.expander
										.author =
										playlistTemplate.author;
								this.expander
										.category =
										playlistTemplate.category;
								this.expander
										.website =
										playlistTemplate.website;
								// The four arrays are passed together to addTracks, and build
								// produces the expanded playlist.
								playlist = this.expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked even when a playlist was built, so a cancel during building beats a
					// successful result.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(CATEGORY_BROADCASTS);
							// The expanded playlist replaces the template before the broadcast, so
							// a later ACTION_SAVE writes the expanded version.
							Audio459379_PlaylistManager.sharedPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the expanded broadcast on the same worker thread, so
						// SAVING and then SAVED or ERROR_SAVING follow EXPANDED.
						if (save) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// Nothing has been loaded to expand, so the error broadcast carries neither a
					// filename nor a playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio459379_PlaylistManager.sharedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so these flags reach the job in progress. The cancel intent is still queued
		// through super, and it reaches an empty branch in onHandleIntent. stopSelf then stops the
		// service, which leads to onDestroy.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing here clears this flag; it lasts for the rest of this service instance.
			this.cancelled = true;
			if (this.loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
