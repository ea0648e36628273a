/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService and
 * cached files through a bound AudioCacheService; taps, context-menu picks and options-menu picks
 * are turned into intents or direct service calls. The playlist itself is loaded, expanded from
 * resource arrays or saved by Audio459376_PlaylistManager running as a service, which answers with
 * local broadcasts that PlaylistManagerReceiver uses to replace the playlist field and hand it to
 * the player. onStart binds both services and registers the receivers, and onStop undoes all of
 * it. Between those calls audioService and audioCacheService are set only by the connection
 * callbacks, so most methods check them for null first. Shuffle and repeat modes are stored in
 * SharedPreferences, and the icons, the playlist and the player are all brought into line with the
 * stored values.
 */
package com.brarodor.acc;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the player controls and as the PlaylistAdapter's item-click
 * and context-menu listener; refreshAdapter passes this for both when it creates the adapter, so
 * row taps arrive in onTrackSelected and row menus in onCreateTrackContextMenu.
 */
public class Audio459376 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Compares every playlist item's cache record with the files on disk and, when a player is
	 * bound, with the live player state, then redraws the list if any record changed. The activity
	 * field must be set before execute(), as cacheConnection does; doInBackground reads it without
	 * a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		// Fields
		Audio459376 activity;

        @Override
		protected final void onCancelled() {}

        @Override
		protected final Object doInBackground(Object[] params) {
			// Set to true by every branch that changes a record, and returned so that
			// onPostExecute redraws the rows only when something changed.
			boolean updateList = false;
			
			// Both the playlist and the cache service are needed; whether audioService is bound
			// then decides between the full pass below and the file-only pass in the else branch.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// The file on disk is resolved only when CacheSettings.isCacheEnabled() is true.
				// Otherwise audioFile stays null and is treated as missing below.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem;

				if (activity.audioService != null) {
					// When the service is playing some other list, currentItem is set to
					// AudioItem.empty() instead of the service's track, and every later
					// isCurrentItem test is also ANDed with isPlayingPlaylist.
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, count = activity.playlist.size(); i < count; i++) {
						// Checked on each item, so cancel(true) from onStop ends the pass between
						// items; changes already written to the cache service for earlier items
						// stay in place.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						boolean isCurrentItem = item.isSameAs(currentItem);
						// The item's uri is the cache key for every lookup and update on this
						// item.
						String itemKey = item.uri;

						if (activity.audioCacheService.hasItem(itemKey)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);

							// The record claims a cached file. When caching is off, or the file
							// name is empty or missing, or the file is gone, the flag is cleared.
							// Example: cached=true with fileName "a.mp3" but no file at
							// getItemPath("a.mp3") ends with cached=false and a redraw.
							if (cacheItem.cached) {
								File audioFile = null;
								
								if (cacheEnabled) {
									if (activity.audioCacheService != null && 
										(cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
										audioFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									}
								}
								
								if (audioFile == null || !audioFile.exists()) {
									activity.audioCacheService.setItemFlag(itemKey, false);
									updateList = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								// A finished download that is not yet flagged as cached: the flag
								// is set when the file exists, otherwise the status goes back to
								// NONE. A redraw is requested in both cases.
								File audioFile = null;
								
								if (cacheEnabled) {
									if (activity.audioCacheService != null && 
										(cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
										audioFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									}
								}
								
								if (audioFile != null && audioFile.exists()) {
									activity.audioCacheService.setItemFlag(itemKey, true);
								}
								else {
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.NONE);
								}

								updateList = true;
							}

							// Read from the cacheItem fetched for this item above; getItem is not
							// called again after the flag and status updates.
							CacheItem.Status cacheStatus = cacheItem.status;
							
							// With auto-download on, a QUEUED record is handed to queueDownload,
							// but only for downloadable items that are not live streams.
							if (autoDownloadEnabled && cacheStatus == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if (cacheStatus == CacheItem.Status.PLAYING || 
								cacheStatus == CacheItem.Status.STREAMING) {
								// A PLAYING or STREAMING mark left on an item that is not the
								// player's current track in this list is changed to STOPPED, so at
								// most the current row shows as active.
								if (!isPlayingPlaylist || !isCurrentItem) {
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.STOPPED);
									updateList = true;
								}
							}
						}

						// This runs whether or not hasItem was true above. It writes the current
						// track's status from the player: STREAMING or PLAYING while it plays,
						// PAUSED while it is paused, and nothing for other states.
						if (isPlayingPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.STREAMING);
								}
								else {
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.PLAYING);
								}
								
								updateList = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.PAUSED);
								updateList = true;
							}
						}
					}
				}
				else {
					// No player is bound, so this pass only checks files against records. Nothing
					// is queued, and no PLAYING, STREAMING or PAUSED status is written.
					for (int i = 0, count = activity.playlist.size(); i < count; i++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}
						
						String itemKey = item.uri;

						if (activity.audioCacheService.hasItem(itemKey)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);

							if (cacheItem.cached) {
								File audioFile = null;
								
								if (cacheEnabled) {
									if (activity.audioCacheService != null && 
										(cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
										audioFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									}
								}
								
								// A cached item whose file is still present needs no change and is
								// skipped without setting updateList.
								if (audioFile != null && audioFile.exists()) {
									continue;
								}
								
								activity.audioCacheService.setItemFlag(itemKey, false);
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								File audioFile = null;
								
								if (cacheEnabled) {
									if (activity.audioCacheService != null && 
										(cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
										audioFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									}
								}
								
								if (audioFile != null && audioFile.exists()) {
									activity.audioCacheService.setItemFlag(itemKey, true);
								}
								else {
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.NONE);
								}
							}
							else {
								// Any status other than cached or DOWNLOADED is left as it is
								// here.
								continue;
							}

							// Reached only after one of the two branches above has changed the
							// record.
							updateList = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// The task uses raw AsyncTask types, so the flag is boxed and unboxed again in
			// onPostExecute.
			return new Boolean(updateList);
		}

        @Override
		protected final void onPostExecute(Object result) {
			Boolean updateList = (Boolean)result;

			// After cancellation (for example from onStop) the adapter is left alone even when
			// records changed.
			if (!isCancelled()) {
				if (updateList && activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for five local actions and unregistered in onStop. Every broadcast is
	 * dropped unless the bound service is playing this activity's playlist, so another screen's
	 * playback does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.brarodor.acc.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brarodor.acc.extra.STATE");
				intent.getIntExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be the exact name of an AudioService.State constant,
				// because Enum.valueOf throws for null or for a name it does not know.
				switch (AudioService.State.valueOf(state)) {
					// A new track is starting: its title is shown, the pause button appears,
					// blinking stops, and the bar and elapsed time restart from zero.
					case Preparing : {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}
					case Stopped : {
						// onStop sets seekBar to null, so it is looked up again here before it is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// A title other than the no_track text is blanked. A title that already
						// reads no_track is left alone.
						if (statusText != null && 
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					case Paused : {
						updatePlayPauseButtons(false);

						if (blinker != null) {
							// While paused, the elapsed-time text blinks through blinker;
							// Preparing, Playing and Stopped stop it with stopBlink.
							blinker.start();
						}

						break;
					}
					case Playing : {
						// updatePlayerUi reads duration and position again and posts
						// progressUpdater, which keeps posting itself once a second while playing.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					default : {
						break;
					}
				}
				
				// Any state change can change a row's status display, so every row is rebound.
				// playlistView is used without a null check here.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brarodor.acc.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same int sets the bar and is formatted for the elapsed-time text, so the
					// service has to use the same units as getDuration, which sets the bar's
					// maximum.
					int progress = intent.getIntExtra("com.brarodor.acc.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}
			else if ("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String metadata = intent.getStringExtra("com.brarodor.acc.extra.NOW_PLAYING_TEXT");
				
				// An empty text is shown as the no_track string. A non-empty text that arrives
				// while the player is stopped, when a different title is on screen, is turned into
				// an empty title instead of being shown.
				if (metadata == null || metadata.length() == 0) {
					metadata = getString(R.string.no_track);
				}
				else {
					if (audioService != null && 
						audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && 
							!statusText.equals(getString(R.string.no_track))) {
							metadata = "";
						}
					}
				}
				
				setTrackTitle(metadata);
			}
			else if ("com.brarodor.acc.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are shown through the other broadcasts
			}
			else if ("com.brarodor.acc.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title as it is.
				String errorMessage = intent.getStringExtra("com.brarodor.acc.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the results of load, expand and save requests sent to Audio459376_PlaylistManager.
	 * The new list is taken from that class's static getLoadedPlaylist rather than from the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.brarodor.acc.Audio459376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced. It is true when the service
				// has no list or holds the list being replaced, so a player that was on this list
				// moves to the new one.
				boolean isPlayingPrev = (audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The stored shuffle and repeat choices replace whatever modes the loaded list
				// carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newList = Audio459376_PlaylistManager.getLoadedPlaylist();
				
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Called after the field is set, so inside syncServicePlaylist the field and
					// newList are the same list.
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded list is written back through the manager with the stored modes
					// applied.
					savePlaylist();
					
					if (isPlayingPrev) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					// A paused player that is still on this list gets its blinking time text back
					// after the UI refresh.
					if (audioService != null && 
						isPlayingThisPlaylist() && 
						audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.brarodor.acc.Audio459376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The load request returned no list, so one is rebuilt from the resource arrays;
				// the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.brarodor.acc.Audio459376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED but with no savePlaylist (expandPlaylist already
				// asked for saving after expansion) and no updatePlayerUi. The spinner stops even
				// when no list came back.
				boolean isPlayingPrev = (audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newList = Audio459376_PlaylistManager.getLoadedPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					
					if (isPlayingPrev) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.brarodor.acc.Audio459376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Save successful
			}
			else if ("com.brarodor.acc.Audio459376.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Of the error kinds, only
				// ERROR_EXPANDING changes anything: it stops the refresh spinner that
				// expandPlaylist started.
				String stat = intent.getStringExtra("com.brarodor.acc.PlaylistManager.extra.STATUS");

				if (stat != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stat);

					switch (status) {
						case ERROR_SAVING :
						case ERROR_LOADING : {
							break;
						}
						case ERROR_EXPANDING : {
							stopRefreshAnimation();
							break;
						}
						default : {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart so the ringtone service's result broadcasts are received; both results
	 * are accepted without any feedback.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.brarodor.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing is shown on success
			}
			else if ("com.brarodor.acc.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported
			}
		}
	}

	// Constants
	private static final String PREFS_NAME = "com.brarodor.acc.AudioActivity";
	/**
	 * The SAVED_ keys are written to the activity's own getPreferences file by
	 * savePlaybackPosition, while the PREF_ keys live in the PREFS_NAME file reached through
	 * getPrefs. refreshAdapter reads the literal "listIndex", which equals SAVED_LIST_INDEX.
	 */
	private static final String SAVED_LIST_INDEX = "listIndex";
	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_CURRENT_TRACK = "currentTrack";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * These request codes also select the sound type: requestRingtonePermission and
	 * onRequestPermissionsResult map 1, 2 and 3 to the setTrackAs types 1, 2 and 4.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Managed dialog ids. DIALOG_GET_TRACK_INFO is a progress dialog whose preparation starts the
	 * metadata fetch; postTrackInfo then removes it and shows DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * set-as-sound flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS_DEFAULT = 50;
	/**
	 * Group ids for context-menu entries. onContextItemSelected switches on the group and uses the
	 * item id as the playlist position.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE_SONG = 4;
	private static final int OPTIONS_MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_ALL = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;
	
	// Fields
	private static boolean flagEnabled = true;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getAppNameId; the share text uses it
	 * for the app name when nothing better is available.
	 */
	int sourceId = -1;
	// Saved permission request parameters
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Playlist fields
	private Playlist playlist;
	protected RecyclerView playlistView;
	private PlaylistLoader cacheBinder;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	// Service control
	private Toast toast = null;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds the return value of bindService from onStart, so onStop unbinds only when that bind
	 * was accepted.
	 */
	private boolean cacheBound;
	// Menu item visibility
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	// Control buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	// UI controls
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	private CacheSyncTask cacheSyncTask;
	// Track info dialog
	private View trackInfoView;
    /**
     * Text for the track-info dialog. showTrackInfo fills these fields, onPrepareDialog displays
     * them, and onSaveInstanceState and onCreate carry them across recreation under the keys
     * written there.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO),
	 * cleared when the result or an error is posted, and saved as a parcelable in the instance
	 * state.
	 */
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
    /**
     * A live stream whose uri equals this value skips the status-page fetch and gets empty
     * metadata. It survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
	boolean showingTrackInfo;
	// Refresh action
	private MenuItem refreshItem;
	/**
	 * Keeps the refresh menu item in place. It is set for expandable playlists and checked in
	 * onCreateOptionsMenu.
	 */
	private boolean needRefresh;
	// Status
	private String statusText;
	// Action helpers
	private boolean progressWhenReady;
	/**
	 * True when the list can be expanded from its resource arrays. This decides the refresh
	 * behaviour, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	// Player events
	private final Handler handler = new Handler();
	// Display control
	private int displayRotation = -1;
	// Blinker
	private boolean blinkVisible = false;
	/**
	 * Each run flips the elapsed-time text between visible and invisible, so calls that repeat
	 * make it blink; stopBlink stops the blinker and makes the text visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

        @Override
		public final void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Theme color
	private int toolbarColor;
	/**
	 * Starting colours, replaced by applyToolbarTheme from onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	// Autoplay
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	private boolean autoPlayPending;
    /**
     * Receives the AudioService binding requested in onStart or playTrack. On connect it
     * reconciles this activity's playlist with the service's list and then handles any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder holds a reference to the service, and get() can return null, so the code
			// below checks audioService before using it.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			updatePlayerUi();
			
			if (audioService != null) {
				if (isPlayingThisPlaylist() && 
					audioService.getState() == AudioService.State.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// If the service already has a non-empty list that is the same playlist, the
				// activity takes the service's instance so both share one current index and order.
				// If the service has no list, it is given this one. A different non-empty list in
				// the service is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						
						// Reset position
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						
						if (adapter != null) {
						    adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					// Reset position
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				// Auto-play runs here as well as in refreshAdapter, so it happens whether the
				// playlist or the service arrives first; the reset values stop it from running
				// twice.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

        @Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, the cache is opened and loaded with the two file names before the sync task
	 * starts, so the task reads loaded records; disconnect only clears flags.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// Set the cache file names
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.loadCache("Audio459376_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio459376.this;
			cacheSyncTask.execute();
		}

        @Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinder = null;
		}
	};
	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {

        @Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();

					// -1 is the service's value for no known position; the elapsed text then shows
					// 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormat.format(currentTime));
					}
					else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one track: the title with any of artist, album and year in
	 * parentheses, then the uri when the item is a shareable URL, all wrapped in the listening_to
	 * format. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
	 * With no title the uri alone is used, and a null item gives an empty label.
	 */
	private String buildTrackLabel(AudioItem item) {
		// Create a formatted string displaying track information
		String trackLabel = "";
		
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// A comma goes between parts only when an earlier part is present, so album and
				// year alone give "Song (B, 1999)" and year alone gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					
					if (hasArtist) {
						title = title + artist;
						
						if (hasAlbum) {
							title = title + ", " + album;
						}
						
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasAlbum) {
						title = title + album;
						
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else {
						if (hasYear) {
							title = title + year;
						}
					}
					
					title = title + ")";
				}
				
				if (item.isShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					
					title += item.uri;
				}
				
				trackLabel = title;
			}
			else {
				String fileName = item.uri;
				
				if (fileName != null && fileName.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * The position argument is the track position taken from the context menu item id. It
	 * is kept in pendingPosition until the storage permission is settled, then handed to
	 * setTrackAs. Request code 1 maps to type 1, 2 maps to 2, and 3 maps to 4.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		// Save request parameters
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// Check for the necessary permission
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, 
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// A missing permission with a rationale to show opens an explanation dialog, whose OK
		// button then makes the system request; without a rationale the request is made at once.
		// Either way setTrackAs runs later, from onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user and then request the permission
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Audio459376.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							default :
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

                    @Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, 
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else {
			// Continue the operation
			switch (pendingRequestCode) {
				case PERMISSIONS_REQUEST_SET_RINGTONE : {
					setTrackAs(pendingPosition, 1);
					break;
				}
				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND : {
					setTrackAs(pendingPosition, 2);
					break;
				}
				case PERMISSIONS_REQUEST_SET_ALARM_SOUND : {
					setTrackAs(pendingPosition, 4);
					break;
				}
				default : {
					break;
				}
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the manager service to read the saved JSON playlist. maxAge (86400000 or 0 from
	 * onCreate, 86400000 from onRestart) is passed on unchanged, and the answer comes back to
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.brarodor.acc.Audio459376.PlaylistManager.action.LOAD", null,
			this, Audio459376_PlaylistManager.class);

		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459376_playlist.json");
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for onPrepareDialog. Only metadata other than the
	 * TrackMetadata.empty() instance adds a stream section. Artist, album and year are always set
	 * to empty here, so those rows stay hidden in the dialog.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && 
			metadata != TrackMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			String shoutcast = "";
			
			// Station info
            if (metadata.getStreamTitle().length() > 0) {
                // A non-empty stream title goes under the item title after a blank line.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The stream section is five lines: online or offline status (from a non-zero
            // streamStatus), current and unique listeners, peak, maximum and bitrate, each filled
            // into a string resource and joined with the platform line separator.
            String onlineStatus = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            String currentListenerCount = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            StringBuilder builder = new StringBuilder();
            builder.append(onlineStatus);
            builder.append(lineSeparator);
            builder.append(currentListenerCount);
            builder.append(lineSeparator);
            builder.append(peakListeners);
            builder.append(lineSeparator);
            builder.append(maxListeners);
            builder.append(lineSeparator);
            builder.append(bitrate);
            shoutcast = builder.toString();
			
			trackInfoShoutcast = shoutcast;
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Delivers a finished metadata fetch. The task and pending item are cleared right away, and
	 * the dialog swap is posted to the handler, which was created with this activity on the main
	 * thread, so the fetch can end on any thread. The scroll position restarts at 0 for each new
	 * result.
	 */
	void postTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

                @Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle indicator: the accent colour for SHUFFLE and the tint colour for
	 * SEQUENTIAL or any other mode; all colours are applied with SRC_IN.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL : {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				}
				case SHUFFLE : {
					color = accentColor;
					break;
				}
				default : {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, stores the choice,
	 * and shows the message if there is one. Turning on SHUFFLE reshuffles the activity's list
	 * every time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The activity's playlist was already shuffled above
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && 
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Stores the enum name under PREF_PLAYLIST_MODE, which getSavedShuffleMode turns back into
		// a value with valueOf.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Chooses the repeat icon and tint: the repeat-one icon for ONE_TRACK, the accent colour for
	 * ONE_TRACK and ALL_TRACKS, and the tint colour for OFF and other values.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			int color;

			switch (repeatMode) {
				case OFF : {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				}
				case ONE_TRACK : {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}
				case ALL_TRACKS : {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}
				default : {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the activity's list, redraws the icon, and stores
	 * the mode name under PREF_REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share acceptListener, which tells them apart by the which value; dismissing
	 * with back or a touch outside goes to cancelListener instead.
	 */
	private void showPermissionDialog(String explanation, DialogInterface.OnClickListener acceptListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, acceptListener).setNegativeButton(android.R.string.cancel, acceptListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. A playing state counts only when the service holds
	 * this activity's playlist, so another list's playback still shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = false;

		if (isPlaying && 
			isPlayingThisPlaylist()) {
			playing = true;
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null uri or for the uri whose status page failed earlier, and true
	 * otherwise.
	 */
	private boolean isNewUrl(String url) {
		return (url == null || url.equals(lastBadUrl)) ? false : true;
	}

	/**
	 * Used when the app cannot write system settings. After a rationale dialog it opens the system
	 * settings screen for this package; the answer comes back in onActivityResult with
	 * REQUEST_WRITE_SETTINGS_DEFAULT, which continues to the storage check with the saved fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		// Save request parameters
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
		    public final void onClick(DialogInterface dialog, int which) {
			    switch (which) {
				    case DialogInterface.BUTTON_POSITIVE : {
					    // Have the user explicitly check the "modify system settings" permission
					    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brarodor.acc"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_DEFAULT);
						break;
				    }
				    case DialogInterface.BUTTON_NEGATIVE :
				    default : {
					    pendingRequestCode = -1;
					    pendingPosition = -1;
					    break;
				    }
			    }
		    }
	    }, new DialogInterface.OnCancelListener() {

            @Override
		    public final void onCancel(DialogInterface dialog) {
			    pendingRequestCode = -1;
			    pendingPosition = -1;
		    }
	    });
	}

	/**
	 * Gives the service a replacement list while keeping the player on the same track. When the
	 * service's list is not identical to the field but is the same playlist, its current track is
	 * found in newList and made newList's current index. The service's state is copied onto
	 * newList in both cases. A service list that is a different playlist stops the method before
	 * the service is given the new list.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			
			if (serviceList != null) {
				Playlist.validate();

				if (!serviceList.isIdenticalTo(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}

					// The service's index is trusted only when it still points at the service's
					// current item. Otherwise that item is found in newList by identity and then
					// by uri. Example: the service plays uri X, which sits at index 5 in newList,
					// so newList's current index becomes 5.
					int currentIndex = serviceList.getCurrentIndex();
					
					// Get the currently-selected item in the service
					if (currentIndex == -1 || 
						!AudioItem.areSame(serviceList.getItem(currentIndex), 
						audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							// Check by identity first
							currentIndex = newList.indexOf(currentItem);
							
							if (currentIndex == -1) {
								// Check by item key
								currentIndex = newList.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					
					if (newList.isValidIndex(currentIndex)) {
						newList.setCurrentIndex(currentIndex);
					}
				}
					
				// The new list records the player's current state, which savePlaybackPosition
				// later stores.
				newList.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newList);
			// The new list starts with startPosition reset to 0.
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of one still on screen instead of
	 * queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Colours the player controls from the toolbar. A value of -1 means the toolbar theme's text
	 * colour is used as the accent, and accentColor keeps its old value when there is no such
	 * theme. The tint for the indicators is the theme's secondary text colour, computed with
	 * accentColor passed in. Buttons, title and times get the accent colour.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			// Use the theme's default highlight color
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = toolbarColor;
			}
		}
		else {
			accentColor = toolbarColor;
		}

		tintColor = accentColor;

		// If a toolbar theme was specified, get the color from that instead
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		
		ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Indicators
		ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * The position argument is a playlist index. The permission flow carries it in
	 * pendingPosition, and the type is one of 1 (ringtone), 2 (notification sound) or 4 (alarm
	 * sound), the same codes getTypeLabel accepts. The checks run in this order: storage mounted,
	 * index valid, item not a live stream, then telephony for type 1 only. The first check that
	 * fails shows a toast and stops.
	 */
	private void setTrackAs(int position, int type) {
		// Check the media state
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live streams cannot be set as a sound
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				
				if (!hasTelephony()) {
					if (type == 1) {
						// Ringtones can't be set on devices without telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				// The service receives the parcelled item, the playlist folder and the type code,
				// and reports back through the broadcasts that SetRingtoneReceiver listens for.
				Intent intent = new Intent(this, SetRingtoneService.class);
				
				intent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.brarodor.acc.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set Total Time.<p>
	 * Shows the specified string indicating the total time of the current
	 * audio in the display.
	 * @param timeText the String to display.
	 */
	private void setTotalTimeText(String timeText) {
		// Set the total time
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotal != null) {
			timeTotal.setText(timeText);
		}
	}

	/*
	 * Action Buttons
	 */
	private void playTrack(int position) {
		// The activity's current index changes first, even if nothing can be played. The item
		// comes from the adapter, so playlistView must hold a PlaylistAdapter. A play intent goes
		// out only when a service is bound, and it carries TRACK_INDEX so that only the tapped row
		// changes.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		RecyclerView.Adapter adapter = playlistView.getAdapter();
		PlaylistAdapter plAdapter = (PlaylistAdapter)adapter;
	    AudioItem item = null;
	    if (plAdapter != null) {
	    	item = plAdapter.getItem(position);
	    }
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Reset position
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// Send the intent here so only the currently-clicked item will
			// be affected
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", position);
	        startService(intent);
			
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			
			// When the service is not bound yet, it is bound with the same play intent, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed right here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		// Set the elapsed time
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrent != null) {
			timeCurrent.setText(timeText);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Turns a set-as-sound type code into its display name. Only 1, 2 and 4 are accepted; any
	 * other code throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int stringResId;
		
		switch (type) {
			case 1 : {
				stringResId = R.string.ringtone;
				break;
			}
			case 2 : {
				stringResId = R.string.notification_sound;
				break;
			}
			case 4 : {
				stringResId = R.string.alarm_sound;
				break;
			}
			default : {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(stringResId);
	}

	/**
	 * statusText is updated even when the view is missing; other methods compare statusText with
	 * the no_track string to decide whether the title may be replaced.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A new playlist
	 * with this path, kind, stored modes and the class name as id is placed in the manager's
	 * static slot before the intent is sent, and the manager saves the result after expanding. The
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		// Expand the list
		Intent intent = new Intent("com.brarodor.acc.Audio459376.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio459376_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio459376/playlist_886839_739462_459376";
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.playlistId = getClass().getName();
		Audio459376_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459376_track_files);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459376_track_titles);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459376_track_descriptions);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459376_track_types);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459376_playlist.json");
		// Save the playlist after expanding
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards gives the current list to the existing
	 * adapter. It then scrolls to the row stored by savePlaybackPosition, and finally runs any
	 * pending auto-play.
	 */
	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}
		
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
	        		playlist, R.layout.audio_list_row_audio459376));
		}
		else {
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			PlaylistAdapter plAdapter = (PlaylistAdapter)adapter;
			
			if (plAdapter != null) {
				plAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int viewPosition = prefs.getInt("listIndex", 0);

			// Scroll to the saved list position
			if (layoutManager != null) {
				layoutManager.scrollToPosition(viewPosition);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Auto-play starts only when the player is stopped, or paused on a different
				// playlist, so it never interrupts this list's paused track or anything playing.
				// autoPlayTrack is reset even when nothing is started.
				if (audioService.isStopped() || 
					(audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || 
					(audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			
			autoPlayPending = false;
		}
	}

	/**
	 * The shared file that holds the shuffle and repeat choices; it is separate from the
	 * activity-private getPreferences file used for list position and track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Get saved repeat mode.
	 * @return The user's saved repeat mode if it exists;
	 * otherwise, returns the current repeat mode of the playlist if
	 * loaded.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		
		if (prefs != null) {
			// The default name is OFF, so when prefs exist the value is never null and the
			// fallbacks below are used only when prefs is null. A stored name that is not a
			// RepeatMode constant makes valueOf throw.
			String name = (prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	/**
	 * Get saved shuffle mode.<p>
	 * @return The user's saved shuffle mode if it exists;
	 * otherwise, returns the current shuffle mode of the playlist
	 * if loaded.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		
		if (prefs != null) {
			// As in getSavedRepeatMode, the SEQUENTIAL default makes the fallbacks apply only when
			// prefs is null, and an unknown stored name makes valueOf throw.
			String name = (prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, when there is a
	 * playlist, the player state name and current index. Nothing is written while layoutManager is
	 * null.
	 */
	private void savePlaybackPosition() {
		// Save the first visible list index so that when this activity is revisited, 
		// the same tracks remain visible
		if (layoutManager != null) {
			int viewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
	
			if (viewPosition == -1) {
				viewPosition = 0;
			}
	
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVED_LIST_INDEX, viewPosition);
					// Save the playback position
					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound, this activity has a playlist, and the service's list
	 * counts as the same playlist by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingPlaylist = (audioService != null && 
			playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist()));
		
		return isPlayingPlaylist;
	}

	private boolean canWriteSettings() {
		// Write permissions are automatically granted before Marshmallow
		boolean result = true;
		
		// Below API 23 no check is made and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        result = Settings.System.canWrite(this);
        }
		
		return result;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Puts an indeterminate progress view in the refresh menu item. Before the menu exists,
	 * progressWhenReady is set instead, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		}
		else {
			// Delay playing the animation until the refresh item is ready
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		
		progressWhenReady = false;
	}

	/**
	 * Rebuilds the controls from the player. While the service plays this list, the bar gets the
	 * duration as its maximum plus the current position and the loop keeps running; otherwise the
	 * bar is turned off, times and title are reset, and the rows are redrawn. The seek bar is
	 * looked up again each time because onStop clears it.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Update the maximum value of the seekbar
					seekBar.setMax(audioService.getDuration());
					
					// Set the track title if there is no metadata info
					if (trackTitleView == null || 
						statusText == null || 
						statusText.equals(getString(R.string.no_track))) {
						// The player's now-playing text replaces the title only when no title is
						// set yet or the title is the no_track text, so metadata received earlier
						// stays on screen.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Update the current time display
					int currentTime = audioService.getCurrentPosition();
					
					if (currentTime != -1) {
						// Update the progress bar
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormat.format(currentTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Update the total time display
					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");

					// Run the update loop
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on each call. Only user drags seek, and only while
				// this playlist is playing; the elapsed text follows the drag in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							// The user moved the seek bar to a new position
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

                    @Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

                    @Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				// Reset the time displays
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager service reads the list from its static slot, so setLoadedPlaylist has to run
	 * before the intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brarodor.acc.Audio459376.PlaylistManager.action.SAVE", null,
				this, Audio459376_PlaylistManager.class);
		
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459376_playlist.json");
		Audio459376_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until timeCurrent has been looked up, so the blinker is stopped only once the
	 * time view exists.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

    @Override
	public final void onTrackSelected(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
	
		// Play the track when it is clicked
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * The position becomes the item id of every entry, and onContextItemSelected reads it back.
     * The ringtone entry also needs telephony, and an invalid position adds no entries at all.
     */
    @Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (!playlist.isValidIndex(position)) {
				return;
			}

			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(OPTIONS_MENU_GROUP_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

	        if (ringtoneEnabled && hasTelephony()) {
	        	menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
	        }
	        
	        if (notificationEnabled) {
	        	menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
	        }
	        
	        if (alarmEnabled) {
	        	menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	        }
	        
	        if (shareEnabled) {
	        	menu.add(CONTEXT_MENU_GROUP_SHARE_SONG, position, Menu.NONE, R.string.audio_context_menu_share);
	        }
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio459376_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen is handled here. If permission is now granted and a
		// request is pending, the flow goes on to the storage permission step with the saved
		// values; otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_DEFAULT) {
			if (canWriteSettings()) {
				// Permission granted
				if (pendingRequestCode != -1 && 
					pendingPosition != -1) {
					// Continue with the storage permission check
					requestRingtonePermission(pendingRequestCode, pendingPosition);
				}
			}
			else {
				// Permission not granted
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

    @Override
	public void onClick(View view) {
		if (view != null) {
			// Get which button was clicked
			int viewId = view.getId();

			/*
			 * Music Controls
			 */
			
			if (viewId == R.id.play) {
                // The play button gives the service this activity's list and starts the list's
                // current index, or 0 without a list. With no service bound the tap does nothing.
                if (this.audioService == null) {
                    return;
                }
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
                startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return;
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}
			
			/*
			 * Navigation
			 */
			
			else if (viewId == R.id.prev) {
				// Prev and next are sent to the service only when it plays this list. Otherwise
				// only the activity's current index moves and the rows are redrawn, and nothing
				// starts playing.
				if (isPlayingThisPlaylist()) {
					// Change the current track if the service is running
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else {
					if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
						return;
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Change the current track if the service is running
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
						return;
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			
			/*
			 * Indicators
			 */
			
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, starting from the stored value rather
				// than the list's field.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
				return;
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each tap moves the stored repeat mode one step: OFF, then ONE_TRACK, then
				// ALL_TRACKS, then back to OFF, with a toast for each.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				
				switch (repeatMode) {
					case OFF : {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK : {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS : {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default : {
						break;
					}
				}
				
				return;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean refresh = false;
		int index = item.getItemId();

		// The item id is the playlist position given in onCreateTrackContextMenu; -1 and unknown
		// groups go to the base class.
		if (index != -1) {
			switch (item.getGroupId()) {
				/* Set track as ringtone, alarm sound, etc. */
				case CONTEXT_MENU_GROUP_SET_AS_RINGTONE : {
					// Setting a sound needs two permissions in turn: write settings first (through
					// the settings screen when missing), then storage. setTrackAs runs only after
					// both are in place.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
						}
						else {
							// Request permission before proceeding
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
						}
						
						return true;
					}
					
					break;
				}
				case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION : {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
						}
						else {
							// Request permission before proceeding
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
						}
						
						return true;
					}
					
					break;
				}
				case CONTEXT_MENU_GROUP_SET_AS_ALARM : {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
						}
						else {
							// Request permission before proceeding
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
						}
						
						return true;
					}
					
					break;
				}
				case CONTEXT_MENU_GROUP_SHARE_SONG : {
					if (shareEnabled) {
						Intent intent = null;
						String trackInfo = "";
						
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(index);
							
							if (trackItem != null) {
								// Create a string to display the audio service info
								trackInfo = buildTrackLabel(trackItem);
								
								// If the label comes out empty, a listening_to text with the app
								// name is shared instead.
								if (trackInfo.length() == 0) {
									trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
						    startActivity(intent);
						    return true;
						}
					}
					
					break;
				}

				/*
			 	 * Download the track and play it when done
			 	 */
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY : {
					// Download-then-play. A play intent for this track is wrapped in a
					// PendingIntent that the cache service fires when the download finishes,
					// together with a second PendingIntent that reloads the playlist JSON for the
					// audio service. Each PendingIntent gets its own IdGenerator request code, so
					// the two stay separate and do not replace each other. A bound cache service
					// is called directly; otherwise a DOWNLOAD intent starts it.
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(index);
						
						if (trackItem != null && 
							trackItem.isDownloadable() && 
							!trackItem.type.isLiveStream()) {
	            			int requestCode = IdGenerator.nextId();
	            			
	            			Playlist currentList = this.playlist;
	            			String itemTitle = trackItem.title;

	            			Intent intent = new Intent("com.brarodor.acc.audio.action.PLAY", null, this, AudioService.class);
	            			
	            			intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", index);
	            			intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
	            			
	            			if (currentList != null) {
	            				intent.putExtra("com.brarodor.acc.extra.PLAYLIST_ID", currentList.id);
	            			}
	            			
	            			intent.putExtra("com.brarodor.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio459376_PlaylistManager.getActionPrefix());

	            			if (itemTitle != null && 
	            				!itemTitle.isEmpty()) {
	            				intent.putExtra("com.brarodor.acc.extra.TITLE", itemTitle);
	            			}

	            			// Lets the audio service reload the playlist
	            			Intent loadPlaylistIntent = Audio459376_PlaylistManager.createLoadIntent(this, "Audio459376_playlist.json");
	            			intent.putExtra("com.brarodor.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
	            			// Pending intent that starts playback after the download
	            			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

	            			if (pendingIntent != null) {
	            				if (this.audioCacheService != null) {
	            					this.audioCacheService.download(trackItem.uri, false, true, pendingIntent);
	            				}
	            				else {
	                    			// Start the download with auto-play
	                    			final Intent autoplayIntent = new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

					                autoplayIntent.putExtra("com.brarodor.acc.extra.FROM_URI", trackItem.uri);
					                autoplayIntent.putExtra("com.brarodor.acc.extra.AUTOPLAY", true);
					                autoplayIntent.putExtra("com.brarodor.acc.extra.AUTOPLAY_INTENT", pendingIntent);
					                startService(autoplayIntent);
	            				}
	            			}
	            			else {
	            				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	            				return true;
	            			}

		            		getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
			        }

	            	return true;
				}

				/*
				 * Download the track
				 */
				case CONTEXT_MENU_GROUP_DOWNLOAD : {
					if (this.playlist != null) {
						AudioItem tItem = this.playlist.getItem(index);

		            	// Items that cannot be downloaded and live streams are ignored, and the
		            	// menu event still counts as handled.
		            	if (tItem == null || !tItem.isDownloadable() || tItem.type.isLiveStream()) {
		            		return true;
		            	}

	            		if (this.audioCacheService != null) {
	            			// A bound cache service queues the download itself; when none is
	            			// bound, a DOWNLOAD intent without autoplay starts the service.
	            			this.audioCacheService.queueDownload(tItem.uri);
	            			return true;
	            		}

		                // Start the download through the audio cache service
		                final Intent intent = new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

		                // Send the file name as the key
		                intent.putExtra("com.brarodor.acc.extra.FROM_URI", tItem.uri);
	                	// Do not autoplay
	                	intent.putExtra("com.brarodor.acc.extra.AUTOPLAY", false);
		                startService(intent);
					}

					return true;
				}
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD : {
					// Cancelling needs a bound cache service; without one the request is dropped.
					if (this.playlist != null && 
						this.audioCacheService != null) {
						AudioItem tItem = this.playlist.getItem(index);

						if (tItem == null) {
							return true;
						}

			            this.audioCacheService.cancelDownload(tItem.uri);
			            return true;
				    }

					return true;
				}
				case CONTEXT_MENU_GROUP_DELETE : {
					if (this.playlist != null) {
						AudioItem tItem = this.playlist.getItem(index);

						if (tItem == null) {
							return true;
						}

						// Delete the cache item
						if (this.audioCacheService != null) {
							// A bound cache service deletes the item directly; otherwise a DELETE
							// intent carrying the uri starts the service.
							this.audioCacheService.deleteItem(tItem.uri);
							return true;
				        }
						
			            // Ask the audio cache service to delete the item
			            final Intent intent = new Intent("com.brarodor.acc.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
			            
			            intent.putExtra("com.brarodor.acc.extra.FROM_URI", tItem.uri);
			            startService(intent);
					}

					return true;
				}
				case CONTEXT_MENU_GROUP_PLAY_TRACK :
				case CONTEXT_MENU_GROUP_PLAY_ALL : {
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					
					return true;
				}
				case CONTEXT_MENU_GROUP_PAUSE : {
					// Pause the currently playing track
					if (audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && 
							this.playlist.isCurrentIndex(index)) {
							// Reset position
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					        startService(intent);
					        return true;
						}
					}
		
					return true;
				}
				case CONTEXT_MENU_GROUP_STOP : {
					// Stop the currently playing track
					if (audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && 
							this.playlist.isCurrentIndex(index)) {
							// Reset position
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
					        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					        startService(intent);
					        
					        return true;
				        }
				    }

					return true;
				}
				case CONTEXT_MENU_GROUP_RESET : {
					// Reset the playback position of the track
					if (audioService != null && this.playlist != null) {
						// On the playing row, the player seeks to 0 and the stored progress is
						// cleared. On any other row only the cache service's stored progress is
						// reset, which needs a bound cache service. The rows are redrawn when
						// something changed.
						if ((this.playlist.isSamePlaylist(audioService.getPlaylist()) && 
								this.playlist.isCurrentIndex(index))) {
							// Reset position
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null) {
				            	audioCacheService.setItemProgress(this.playlist.getItemUri(index), 0);
				            }
	
							refresh = true;
		           		}
		           		else {
					        if (audioCacheService != null) {
					        	audioCacheService.setItemProgress(this.playlist.getItemUri(index), 0);
					        	refresh = true;
							}
		           		}

		            	if (refresh) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							
		            		if (adapter != null) {
		            			adapter.notifyDataSetChanged();
		            			return true;
		            		}
		            	}
	                }

				    return true;
				}
		        case OPTIONS_MENU_GROUP_SHOW_TRACK_INFO : {
		        	if (this.playlist != null) {
		        		AudioItem trackItem = this.playlist.getItem(index);
	
		        		if (trackItem != null) {
		        			trackItem.type.isLiveStream();
		        			// pendingItem must be set before showDialog, because onPrepareDialog
		        			// reads it to choose and start the fetch.
		        			pendingItem = trackItem;
		        			showDialog(DIALOG_GET_TRACK_INFO);
				        }
				    }
	
		        	return true;
				}
				default : {
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and the list, restores dialog and title state, then gets a playlist: it
	 * is loaded or expanded through the manager for expandable lists, built at once from the
	 * resource arrays otherwise, or left to the broadcast when the manager is already loading.
	 * Binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create a local broadcast manager to handle audio service intents
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio459376_activity_title);

		// Initialize the music control views
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

		if (viewStub != null) {
			// Set the layout resource
			viewStub.setLayoutResource(R.layout.music_controls);
			// Setting NO_ID keeps the ids of the inflated layout, so the findViewById calls below
			// still find the buttons.
			viewStub.setInflatedId(View.NO_ID);
			// Hide the stub if nothing was inflated
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		/*
		 * Controls
		 */
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		// Next
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		/*
		 * Indicators
		 */
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// Initialize the list view
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// Use this setting to improve performance
		playlistView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// Specify the layout manager to use
		playlistView.setLayoutManager(layoutManager);
        // Save the source ID value
        if (sourceId == -1) {
            sourceId = AppUtils.getAppNameId(this);
        }
        
        // Initialize variables that maintain state
        boolean restoredInstanceState = false;
        
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was open, or a fetch that was running, counts as restored state, and
            // the playlist load below then uses a max age of 0.
            restoredInstanceState = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (pendingItem != null) {
            	restoredInstanceState = true;
            }
            
            // Other state variables
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
            	setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        
        if (intent != null) {
            // Consumed once by onServiceConnected or refreshAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

		// Load the playlist, or create one if there isn't one
		if (!Audio459376_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio459376_track_types, R.array.Audio459376_track_files);
			
			if (playlistExpandable) {
				needRefresh = true;
				// Reload an outdated playlist at most once per day, unless
				// track information is being shown or restored
				loadPlaylist(!showingTrackInfo && !restoredInstanceState ? 
					86400000L : 
					0L);
			}
			else {
				// A list that cannot be expanded is built right away from the four resource arrays
				// with the stored modes, and the class name serves as the playlist id that
				// isSamePlaylist comparisons depend on.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio459376/playlist_886839_739462_459376";
				Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio459376_track_files, 
									R.array.Audio459376_track_titles, 
									R.array.Audio459376_track_descriptions, 
									R.array.Audio459376_track_types);
				tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
				tracksBuilder.shuffleMode = getSavedShuffleMode();
				tracksBuilder.repeatMode = getSavedRepeatMode();
				tracksBuilder.playlistId = getClass().getName();
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Without saved state the flags are worked out again; after recreation they keep
				// the restored values.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio459376_track_types, R.array.Audio459376_track_files);
			}
			
			// Check if the playlist is being expanded
			if (Audio459376_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the volume controls to stream music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Get the display rotation
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// Colours the controls from the theme right away; onToolbarSwatchReady colours them again
		// when the toolbar colours are known.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO : {
				// Use the standard layout for the dialog view
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// Show the track info dialog
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 

                    @Override
					public final void onCancel(DialogInterface dialog) { 
						// Cancelling the progress dialog stops the running fetch and drops the
						// pending item, so postTrackInfo is not expected afterwards; cancel(true)
						// may interrupt the worker thread.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default : {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Share stays in the action bar as an always-shown icon when enabled and is removed from
		// the menu otherwise.
		if (shareMenuEnabled) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	
	    	if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	
			    if (shareItem != null) {
			    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
	    	}
		}
		else {
			// Remove the share item
			menu.removeItem(R.id.share);
		}

	    // The refresh item is kept only for lists with needRefresh set, and a spinner deferred by
	    // startRefreshAnimation starts now that the item exists.
	    if (needRefresh) {
	    	refreshItem = menu.findItem(R.id.refresh);

	    	if (progressWhenReady) {
	    		startRefreshAnimation();
	    	}
	    }
	    else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Delayed ad
		AdHelper.loadAd(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		// Destroy the task
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

	    switch (item.getItemId()) {
	    	/*
		     * Refresh
		     */
		    case R.id.refresh : {
			    // Expand the list
			    savePlaybackPosition();
			    expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		    }
	    	
		    /*
		     * Go to current track
		     */
		    case R.id.goto_current_track : {
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	handled = true;
		    	break;
		    }

	    	/*
		     * Creates share intent
		     */
		    case R.id.share : {
			    // Create a string to display the audio service info
				String trackInfo = "";
				
				// With a loaded track, the share text uses the player's now-playing text (but not
				// the no_track text) plus any shareable URL. Without one it uses the label of the
				// list's current item, and in the end the app name if nothing else was found.
				if (audioService != null && 
					audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					
					if (title != null && 
						title.length() > 0 && 
						!title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}

					// Show the current Now Playing URL
					final AudioItem nowPlayingItem = audioService.getCurrentItem();
					
					if (nowPlayingItem != null && nowPlayingItem.isShareableUrl()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						
						trackInfo += nowPlayingItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
					    AudioItem trackItem = playlist.getCurrentItem();
					    trackInfo = buildTrackLabel(trackItem);
				    }
			    }
				
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			    startActivity(intent);
				handled = true;
				break;
		    }
	    	/*
		     * Stop
		     */
		    case R.id.stop : {
			    if (audioService != null) {
			        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(intent);
			    }

			    handled = true;
			    break;
		    }
	    	/*
		     * Change shuffle mode to "off"
		     */
		    case R.id.shuffle_mode_off : {
		    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		    	// The shuffle items leave handled false, so after the mode changes the item is
		    	// also passed to super.onOptionsItemSelected.
		    	handled = false;
		    	break;
		    }
		    /*
		     * Change shuffle mode to "on"
		     */
		    case R.id.shuffle_mode_on : {
		    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		    	handled = false;
		    	break;
		    }
	    	/*
		     * Change repeat mode to "off"
		     */
		    case R.id.repeat_mode_off : {
		    	// The repeat items need a loaded playlist; without one nothing changes and the
		    	// item goes to the base class.
		    	if (playlist != null) {
		    		setRepeatMode(Playlist.RepeatMode.OFF, null);
		    		handled = true;
		    	}
		    	
		    	break;
		    }
		    /*
		     * Change repeat mode to "single song"
		     */
		    case R.id.repeat_mode_single : {
		    	if (playlist != null) {
		    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    		handled = true;
		    	}
		    	
		    	break;
		    }
		    /*
		     * Change repeat mode to "all songs"
		     */
		    case R.id.repeat_mode_all : {
		    	if (playlist != null) {
		    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    		handled = true;
		    	}
		    	
		    	break;
		    }
		    default : {
		    	break;
		    }
	    }

	    if (handled) {
    		return true;
	    }

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

	    return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Called on each pause, so the list position and current track are stored before the
		// activity can be stopped or killed.
		savePlaybackPosition();
		// Unset the retained flag
        retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Fills the managed dialog on each showing. Every optional section (artist, album,
				// year, stream info, description) shows its heading, divider and text only when
				// the text is non-empty. An empty title shows the track_has_no_title string.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
						
						if (view != null) {
							view.setText(trackInfoTitle != null && 
								trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						
						// Handle optional fields
						View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						
						if (trackInfoArtist != null && 
							trackInfoArtist.length() > 0) {
							if (artistTitle != null) {
								artistTitle.setVisibility(View.VISIBLE);
							}
							
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (artistTitle != null) {
								artistTitle.setVisibility(View.GONE);
							}
							
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}
						
						View albumTitle = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						view = (TextView)trackInfoView.findViewById(R.id.album_text);
						
						if (trackInfoAlbum != null && 
							trackInfoAlbum.length() > 0) {
							if (albumTitle != null) {
								albumTitle.setVisibility(View.VISIBLE);
							}
							
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							
							if (view != null) {
								view.setText(trackInfoAlbum);
								view.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (albumTitle != null) {
								albumTitle.setVisibility(View.GONE);
							}
							
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
						
						View yearTitle = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						view = (TextView)trackInfoView.findViewById(R.id.year_text);
						
						if (trackInfoYear != null && 
							trackInfoYear.length() > 0) {
							if (yearTitle != null) {
								yearTitle.setVisibility(View.VISIBLE);
							}
							
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							
							if (view != null) {
								view.setText(trackInfoYear);
								view.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (yearTitle != null) {
								yearTitle.setVisibility(View.GONE);
							}
							
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}

						View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						
						if (trackInfoShoutcast != null && 
							trackInfoShoutcast.length() > 0) {
							if (shoutcastTitle != null) {
								shoutcastTitle.setVisibility(View.VISIBLE);
							}
							
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							
							if (view != null) {
								view.setText(trackInfoShoutcast);
								view.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (shoutcastTitle != null) {
								shoutcastTitle.setVisibility(View.GONE);
							}
							
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
						
						if (trackInfoDescription != null && 
							trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							
							if (descriptionHeadingLine != null) {
								descriptionHeadingLine.setVisibility(View.VISIBLE);
							}
							
							if (descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								
								final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								
								if (sv != null) {
									// Restore the saved scroll position
									sv.post(new Runnable() {

                                            @Override
										public final void run() {
											sv.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							
							if (descriptionHeadingLine != null) {
								descriptionHeadingLine.setVisibility(View.GONE);
							}
							
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}

				break;
			}

			case DIALOG_GET_TRACK_INFO: {
				// Chooses how to fetch metadata for pendingItem: a live stream reads its status
				// page, an asset opens a file descriptor from the APK, and anything else reads the
				// file at the item's uri. Each task reports to a listener that ends in
				// postTrackInfo.
				final AudioItem item = pendingItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams get their metadata from the stream's status page. A null
						// result records the uri in lastBadUrl, and later requests go straight to
						// empty metadata.
						if (isNewUrl(item.uri)) {
							// Get the stream's status page metadata
							pendingItem = item;

							HtmlFetchTask.ResultListener htmlListener = new Audio459376ResultListener(this, item);

							HtmlFetchTask htmlTask = new HtmlFetchTask(htmlListener);
							metadataTask = htmlTask;
		    				htmlTask.execute(new String[]{item.uri});
							break;
						}

						// The status page could not be read before. Use empty metadata.
						postTrackInfo(item, TrackMetadata.empty());
						break;
					}

					pendingItem = item;

					// Get the file metadata in the background
					InfoCallback fileListener = new Audio459376InfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileListener);
						metadataTask = assetTask;

						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// An empty or null folder leaves the uri as is; otherwise the two are
							// joined, so folder "music" and uri "a.mp3" give the asset path
							// "music/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio459376ClearTrackInfoTask(this, item));
							}
						}

						break;
					}

					FileMetadataTask fileTask = new FileMetadataTask(fileListener);
					metadataTask = fileTask;
					fileTask.execute(new String[]{item.uri});
				}
				else {
					// Without a pending item, only an error toast task is posted.
					if (handler != null) {
						handler.post(new Audio459376ErrorToastTask(this));
					}
				}

				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes. Repeat starts
	 * from repeat_mode_off, so any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the checked states of the shuffle mode and repeat mode menus
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();

			if (shuffleModeSubMenu != null) {
				MenuItem currentShuffleMenu = null;
				boolean shuffleEnabled = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? false : true;

				if (!shuffleEnabled) {
					currentShuffleMenu = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					currentShuffleMenu = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
				}

				if (currentShuffleMenu != null) {
					currentShuffleMenu.setChecked(true);
				}
			}
		}

		// Set the checked state of the repeat menu
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenu != null) {
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();

			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK : {
						repeatItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS : {
						repeatItemId = R.id.repeat_mode_all;
						break;
					}
					default : {
						break;
					}
				}

				MenuItem currentRepeatMenuItem = repeatModeSubMenu.findItem(repeatItemId);

				if (currentRepeatMenuItem != null) {
					currentRepeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE : {
				// Each request code continues setTrackAs with its type code only when the first
				// result is granted; a denial ends the flow without a message.
				if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Continue processing.
					setTrackAs(pendingPosition, 1);
				}

				break;
			}
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND : {
				if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Continue processing.
					setTrackAs(pendingPosition, 2);
				}

				break;
			}
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND : {
				if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Continue processing.
					setTrackAs(pendingPosition, 4);
				}

				break;
			}
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared after any result, including the codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Coming back to an expandable list rechecks what the manager last recorded: EXPANDED starts
	 * another expansion, and SAVED reloads the file with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			final PlaylistStatus status = Audio459376_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Retain the instance state
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Along with the dialog fields, this saves the flags and title that onCreate reads back
		// under the same keys.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// previous trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position of the track info dialog
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the audio service unless it is already bound or a bind is pending, binds the cache
		// service on every start, registers the three local receivers, and refreshes the controls.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!(serviceBound || serviceBinding)) {
			// Set before bindService so that a playTrack call before the connection arrives does
			// not bind a second time.
			this.serviceBinding = true;
			
			// Start the audio service
		    Intent intent = new Intent("com.brarodor.acc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Specify the broadcasts to listen for
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brarodor.acc.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brarodor.acc.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brarodor.acc.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brarodor.acc.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register to receive ringtone broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brarodor.acc.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brarodor.acc.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register to receive playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brarodor.acc.Audio459376.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brarodor.acc.Audio459376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brarodor.acc.Audio459376.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brarodor.acc.Audio459376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brarodor.acc.Audio459376.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		// An expandable list is saved when the manager is not already saving. The sync task is
		// cancelled, both services are unbound, all receivers are removed, and the cached views
		// are dropped, so the next start looks them up again.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio459376_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister broadcast listeners
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Remove any held UI references
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Called when the toolbar colors are known. Colors the media
	 * controls to match the toolbar.
	 *
	 * @param toolbarColor The toolbar color
	 * @param toolbarHighlightColor The toolbar highlight color
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarHighlightColor) {
		// A toolbar colour of -1 leaves the control background unchanged; the highlight colour
		// always goes to applyToolbarTheme, where -1 means the theme default.
		if (toolbarColor != -1) {
			// Set the toolbar color
			this.toolbarColor = toolbarColor;
			
			// Set the background color of the media controls
			LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(toolbarHighlightColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout that holds the recycler, the music-controls stub and the ad container
	 * that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
