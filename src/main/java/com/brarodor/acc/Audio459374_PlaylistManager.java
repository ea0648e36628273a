/*
 * Loads, expands and saves the static current playlist on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. Load
 * reads a file through Playlist.PlaylistLoader and rejects it when it is older than a maximum age.
 * Expand rebuilds the current playlist with tracks from string-array resources via
 * Playlist.Builder and can then save it. Save writes currentPlaylist to a file. Each step's status
 * is kept in a field and also committed to SharedPreferences, so the static isX helpers can read
 * it from any ContextWrapper, while onStartCommand handles cancel requests by flagging the loader
 * and builder that are in flight.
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

public class Audio459374_PlaylistManager extends IntentService {
	
	/**
	 * Appended to action_prefix in savePlaylist, so the saved broadcast's action is the prefix
	 * followed by "broadcast.PLAYLIST_SAVED".
	 */
	private static final String PLAYLIST_SAVED_BROADCAST = "broadcast.PLAYLIST_SAVED";
	
	public static String getActionPrefix() {
		return action_prefix;
	}
	
	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * accessors. The load and expand handlers replace it only after they succeed.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The status is stored under SHARED_PREFS_STATE_KEY as the enum constant's name, and
	 * readStatus parses it back with valueOf.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.brarodor.acc.Audio459374.PlaylistManager";
	private static final String SHARED_PREFS_STATE_KEY = "STATUS";
	
	public Audio459374_PlaylistManager() {
		super("Audio459374_PlaylistManager");
	}

	private static final String action_prefix = 
	"com.brarodor.acc.Audio459374.PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String extra_prefix =
	"com.brarodor.acc.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST =
	action_prefix + "action.LOAD";
	  
	private static final String ACTION_EXPAND_PLAYLIST =
	action_prefix + "action.EXPAND";

	private static final String EXTRA_FILENAME = extra_prefix + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =  extra_prefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =  extra_prefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =  extra_prefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =  extra_prefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =  extra_prefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =  extra_prefix + "extra.SAVE_AFTER_EXPANDING";
	  
	private static final String ACTION_SAVE_PLAYLIST =
		action_prefix + "action.SAVE";
	  
	private static final String ACTION_CANCEL_JOB =
	  action_prefix + "action.CANCEL";
	  
	private static final String BROADCAST_ERROR = action_prefix + "broadcast.ERROR";
	private static final String EXTRA_STATUS = extra_prefix + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = extra_prefix + "extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
		
	/**
	 * Mirrors the last setStatus call. broadcastError and the not-loaded broadcast read it, so
	 * setStatus must come before those sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand sets it on the main thread while the worker thread reads it
	 * in onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the current loader or saver, so onStartCommand and onDestroy can mark it CANCELLED
	 * while it runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	
	private volatile Playlist.Builder playlistExpander;
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Puts a max age of 0, which turns off the age check in loadPlaylist because that check needs
	 * maxAgeMillis > 0. The one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio459374_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

      	return intent;
	}
	
	/**
	 * Returns the loaded playlist or null. The status it leaves behind is FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING, or it stays LOADING after a cancelled load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Read it from a file in storage
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
       	if (playlistIo != null) {
       		try {
       	        // The time is captured before the load, so a slow read does not add to the
       	        // measured age of the file.
       	        long now = System.currentTimeMillis();
				playlistIo.load(Audio459374_PlaylistManager.this, filename);
				// Returns null; a cancelled load keeps the status LOADING as set by onHandleIntent.
				if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
					if (playlistIo.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - playlistIo.timestamp;
				// With a one-day max of 86,400,000 ms and a timestamp 90,000,000 ms before now,
				// the age exceeds the max and the playlist is STALE. A negative age, meaning a
				// timestamp in the future, is stale too.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistIo.getPlaylist(Audio459374_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename sets ERROR_SAVING and sends an error
		// broadcast without writing anything.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces playlistIo, so a later cancel reaches the saver. onDestroy, however, leaves it
		// alone while the status is SAVING.
		playlistIo = new Playlist.PlaylistLoader(playlist);
     	if (playlistIo == null) {
    		return;
    	}

    	try {
    		playlistIo.save(Audio459374_PlaylistManager.this, filename);
    		setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(action_prefix + PLAYLIST_SAVED_BROADCAST);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
  		} catch (IOException e) {
  			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
	}

	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_STATE_KEY)) {
				// Get value
				String name = prefs.getString(SHARED_PREFS_STATE_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFERENCES_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(SHARED_PREFS_STATE_KEY, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Callers pass null for whichever of the filename or playlist id they lack, and that extra is
	 * then left off.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast this service sends goes through this manager, so the broadcasts stay
		// within the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so the file write can finish. A pending
		// or running load or expand is cancelled.
		if( status != PlaylistStatus.SAVING && playlistIo != null ) {
			if( playlistIo.isPending() || playlistIo.isRunning() ) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename;
				long maxAgeMillis;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 24*60*60*1000 = 86,400,000 ms.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // Max age is one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The playlist is reported only when neither the service-wide flag, the loader nor
				// the builder is cancelled. Otherwise CANCELLED_LOADING overrides whatever status
				// loadPlaylist set.
				if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers that call getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Whatever loadPlaylist left is reported here: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier load or from
				// setCurrentPlaylist. Without one, the result is ERROR_EXPANDING with no ids in
				// the broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four array ids must be supplied. getStringArray throws
					// Resources.NotFoundException for the default id 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					String testFilename = "";
					// Only an empty filename suppresses the save flag. A null filename passes this
					// test, so a save can be requested with null, and savePlaylist then reports
					// ERROR_SAVING.
					if (! testFilename.equals(filename)) { 
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if( playlist != null ) {
						Playlist.Builder expander = null;
						Resources res = getResources();
						if( res != null ) {
							// The new builder keeps the old playlist's id and title, and the
							// copied fields below keep its current track, position, shuffle mode
							// and repeat mode. Tracks from the four arrays are then added.
							playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
							if( playlistExpander != null ) {
								String [] audioFiles = res.getStringArray(filesResId);
				
								String [] audioTitles =
										res.getStringArray(titlesResId);
								String [] audioDescriptions =
										res.getStringArray(descriptionsResId);
								String [] trackTypes =
										res.getStringArray(trackTypesResId);
								expander = playlistExpander;
								expander.currentTrack = playlist.currentTrack;
								expander.shuffleMode = playlist.shuffleMode;
								expander.currentPosition = playlist.currentPosition;
								expander.repeatMode = playlist.repeatMode;
								
								playlist =
										expander.addTracks(audioFiles, audioTitles, audioDescriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A builder cancelled during the build ends with CANCELLED_EXPANDING and
					// leaves currentPlaylist unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; 
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// When saving follows, the final status becomes SAVED or ERROR_SAVING
						// instead of EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again, unless it rejects a null playlist or a missing
				// filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_JOB.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here because onHandleIntent runs one intent at a time, so a
			// cancel queued behind a running job would arrive only after the job finished.
			if (ACTION_CANCEL_JOB.equals(action)) {
				cancelled = true;

				if( playlistIo != null ) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( playlistExpander != null ) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
			
		}		
		
        // super still queues the intent, including a cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
