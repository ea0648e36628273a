/*
 * IntentService that loads, expands and saves one shared playlist, handling one intent at a time
 * on its worker thread. LOAD reads a file through a PlaylistLoader. EXPAND rebuilds the loaded
 * playlist with tracks from four string-array resources and may then save it. SAVE writes the
 * loaded playlist to a file. The result sits in the static loadedPlaylist. Each outcome is
 * recorded as a PlaylistStatus in shared preferences, where the static getters poll it, and is
 * also sent as a local broadcast. A CANCEL intent is caught in onStartCommand, ahead of the queue,
 * and flags the current loader and builder.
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

public class Audio459293_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance. It is set when LOAD or EXPAND succeeds and by
	 * setLoadedPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker. broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL and never reset, so every later LOAD or EXPAND handled by this instance also
	 * ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * which mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Cancelled by onStartCommand and onDestroy. A cancelled builder left from an earlier EXPAND
	 * also makes a LOAD report CANCELLED_LOADING.
	 */
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Every broadcast goes through this local manager, so it must be set in onCreate before any
	 * intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	

	public Audio459293_PlaylistManager() {
		super("Audio459293_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. Without this
	 * extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.brarodor.acc.Audio459293.PlaylistManager.action.LOAD", null, context,
				Audio459293_PlaylistManager.class);
		i.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	
	/**
	 * Returns null when the load is cancelled, the loader flags an error, the file is stale, or
	 * reading throws. In the first case the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before the read so a CANCEL that arrives mid-read can mark this
		// loader cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before the read starts; the file's age is this moment minus the
				// loader's timestamp.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						// Example with the one-day default of 86,400,000 ms: a file stamped
						// 3,600,000 ms earlier is accepted. One stamped 90,000,000 ms earlier is
						// STALE. A future stamp gives a negative age and is STALE as well.
						long fileAgeMillis = currentTimeMillis
								- playlistLoader.timestamp;
						// a positive max age rejects files that are too old or dated in the future
						if (maxAgeMillis <= 0 || (fileAgeMillis >= 0
								&& fileAgeMillis <= maxAgeMillis)) {
							// The status turns FRESH and AudioService is told here; onHandleIntent
							// later publishes the playlist in loadedPlaylist and broadcasts it.
							playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else
							setStatus(PlaylistStatus.STALE);
					} else
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other read errors so listeners receive
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Reads shared preferences rather than the field, so callers without the service instance see
	 * the last status any instance wrote. The result is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.brarodor.acc.Audio459293.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	
	/**
	 * Common start of every action and broadcast name used in this class; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.brarodor.acc.Audio459293.PlaylistManager.";
	}

	
	/**
	 * Lets other code put a playlist in place for a later EXPAND or SAVE to use.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio459293_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	
	/**
	 * On success this leaves SAVED and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException instead leaves ERROR_SAVING and
	 * broadcasts ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set here as well because EXPAND calls this method directly without passing through
			// the SAVE branch. onDestroy checks SAVING to leave a save running.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	/**
	 * Updates the field and persists the name with a synchronous commit, so the static getters see
	 * the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences sp = getSharedPreferences("com.brarodor.acc.Audio459293.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status, so every caller sets the failure status first. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brarodor.acc.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.brarodor.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}

	
	/**
	 * Null until a LOAD or EXPAND succeeds or setLoadedPlaylist stores one.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * This check and the two below read the persisted status, not the field, so they need only a
	 * context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A save in progress is left alone. Only a running or pending load, or an expand, is
		// cancelled as the service goes away.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.brarodor.acc.Audio459293.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written first so isLoadingOrExpanding reports true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME");
				// Falls back to 86,400,000 ms, one day, when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra("com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result because a cancelled load also
					// returns null. Without this check, that null would be reported as
					// PLAYLIST_NOT_LOADED.
					if (cancelRequested
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is NOT_FOUND, ERROR_LOADING or STALE.
						i.putExtra("com.brarodor.acc.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					} else if (playlist != null) {
						Intent i = new Intent();
						i.setAction("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers can fetch it through
						// getLoadedPlaylist.
						loadedPlaylist = playlist;
						i.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.brarodor.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ("com.brarodor.acc.Audio459293.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND needs a playlist already in loadedPlaylist. It is rebuilt with the same
				// id, title and metadata, plus the tracks from the resource arrays.
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				Playlist playlist = null;
				// A local copy, so a setLoadedPlaylist call during the expand cannot change which
				// playlist is rebuilt.
				Playlist existingPlaylist = loadedPlaylist;
				if (existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, null);
				} else {
					String playlistId = existingPlaylist.id;
					// Four resource ids name parallel string arrays that addTracks combines; each
					// id is 0 when its extra is absent.
					int filesResId = intent.getIntExtra(
							"com.brarodor.acc.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.brarodor.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.brarodor.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.brarodor.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other
					// than the empty string. A null filename passes this test, and savePlaylist
					// then reports ERROR_SAVING.
					boolean isSave = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.brarodor.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// An earlier CANCEL ends the expand here, before any resources are read; the
					// return skips the result checks below.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.Builder(
									existingPlaylist.id,
									existingPlaylist.title);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.description = existingPlaylist.description;
								playlistExpander.category = existingPlaylist.category;
								playlistExpander.author = existingPlaylist.author;
								playlistExpander.language = existingPlaylist.language;
								playlist = playlistExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// As in LOAD, cancellation is checked before the null result so a cancelled
					// build is not reported as ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then loadedPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent. Only after that does the optional save run,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);
						Intent i = new Intent();
						i.setAction("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						i.putExtra("com.brarodor.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
						if (isSave)
							savePlaylist(playlist, filename);
					}
				}
			} else if ("com.brarodor.acc.Audio459293.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever loadedPlaylist holds at this moment; savePlaylist reports a null
				// playlist or filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME");
				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.brarodor.acc.Audio459293.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.brarodor.acc.Audio459293.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service triggers onDestroy, which also cancels a loader or builder
				// still running.
				stopSelf();
			}
		}
		// A CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
