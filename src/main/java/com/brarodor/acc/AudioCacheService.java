/*
 * Runs an Android service that owns the active audio cache map and drives separate loader, saver,
 * downloader and updater services through intents. Four inner receivers take their local
 * broadcasts and update shared service state: currentFile, loadingFile, savingFile, nextFile, the
 * pending-download set and the active-download count. Status changes reach clients as local
 * broadcasts through statusListener, and a static registry lets any code fetch a map by cache file
 * name. While downloads are counted active the service stays in the foreground with a progress
 * notification. When the count reaches zero the current cache is saved if it changed. onCreate
 * registers the receivers before any broadcast can be handled, and onDestroy unregisters them
 * before the final save.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the PlaylistLoader for callers, and is reached either by startService intents
 * handled in onStartCommand or by binding through onBind.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

	/**
	 * Intent actions that onStartCommand dispatches on; other code starts this service with one of
	 * them set.
	 */
	public static final String ACTION_START = "com.brarodor.acc.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.brarodor.acc.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.brarodor.acc.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.brarodor.acc.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.brarodor.acc.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.brarodor.acc.AudioCache.action.DELETE";
	/**
	 * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so a receiver must be in this
	 * process and its filter must include that category.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.brarodor.acc.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = "com.brarodor.acc.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED = "com.brarodor.acc.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.brarodor.acc.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.brarodor.acc.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADING = "com.brarodor.acc.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.brarodor.acc.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.brarodor.acc.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.brarodor.acc.AudioCache.broadcast.DELETED";
	/**
	 * Extra keys shared with the worker services and clients; EXTRA_FILE holds an item id in
	 * status and error broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.brarodor.acc.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.brarodor.acc.extra.FILENAME";
	public static final String EXTRA_FILE = "com.brarodor.acc.extra.FILE";
	public static final String EXTRA_FROM_URI = "com.brarodor.acc.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.brarodor.acc.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.brarodor.acc.extra.ERROR_MESSAGE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.brarodor.acc.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.brarodor.acc.extra.MERGE_AND_DELETE";
	public static final String EXTRA_KEY = "com.brarodor.acc.extra.KEY";
	public static final String EXTRA_PATH = "com.brarodor.acc.extra.PATH";
	public static final String EXTRA_OVERWRITE = "com.brarodor.acc.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.brarodor.acc.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.brarodor.acc.extra.AUTOPLAY_INTENT";
	/**
	 * Reacts only when the reported file equals savingFile, so a result for a save that is no
	 * longer tracked is ignored. Every outcome (saved, cancelled, error) clears savingFile and
	 * then starts any load that was waiting in nextFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brarodor.acc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
				if ((audioCacheFilename != null) && audioCacheFilename.equals(savingFile)) {
					// Only a completed save moves lastSaveTime, to the time it started, so a change
					// made while it ran stays unsaved. After a cancel or error, hasUnsavedChanges
					// stays true.
					markSaved();
					broadcastSaved(audioCacheFilename);
					savingFile = "";
					// startLoader clears nextFile itself, but it skips a file that is already
					// loading, so the reset here also covers that case.
					if ((nextFile != null) && (nextFile.length() > 0)) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.brarodor.acc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
				if ((audioCacheFilename != null) && audioCacheFilename.equals(savingFile)) {
					broadcastCancelled(audioCacheFilename);
					savingFile = "";
					if ((nextFile != null) && (nextFile.length() > 0)) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.brarodor.acc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
				if ((audioCacheFilename != null) && audioCacheFilename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if ((nextFile != null) && (nextFile.length() > 0)) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}
	/**
	 * Handles two kinds of load. Loads flagged EXTRA_MERGE_AND_DELETE come from loadCache and fold
	 * another file into the current one. Plain loads come from startLoader and switch the current
	 * map only if the file is still currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brarodor.acc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						// mergeAndDelete needs a map registered under filename. If there is none
						// it returns false, and neither a change mark nor a LOADED broadcast
						// follows.
						if (mergeAndDelete(filename)) {
							markChanged();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						// loadingFile is still this name during the call, so if no map is
						// registered, setCurrentCache's own startLoader call is skipped and no
						// second load of the same file begins.
						setCurrentCache(filename, true);
						if (filename.equals(nextFile)) {
							nextFile = "";
						}
						markChanged();
						broadcastLoaded(filename);
						loadingFile = "";
					} else if (filename.equals(loadingFile)) {
						loadingFile = "";
					}
				}
			} else if ("com.brarodor.acc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.brarodor.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					// For a merge load the missing name is stored in preferences, so loadCache
					// will not ask for it again; no error is broadcast in this case.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.brarodor.acc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge loads are ignored here; only a plain load matching loadingFile
				// reports an error and frees the marker.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * isCurrent compares the cache file name that download() stamped on the request with
	 * currentFile now. Example: a download started under "a" reports after the user opened "b", so
	 * isCurrent is false and the event touches the cache only if b's map contains the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.brarodor.acc.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (audioCacheFilename != null) && audioCacheFilename.equals(currentFile);
			if ("com.brarodor.acc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)
					 && (isCurrent || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// The set ignores duplicates, so repeated DOWNLOADING events for one URI still
					// leave a single pending entry.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.brarodor.acc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					boolean isPending = false;
					if (isCurrent || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// The caller's autoplay PendingIntent fires before the DOWNLOADED
						// broadcast; a cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent =
								(PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						// Read before removePendingDownload, because after removal
						// isPendingDownload would return false and finishDownload would never give
						// back this URI's count.
						isPending = isCurrent || isPendingDownload(fromUri);
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (isPending) {
							finishDownload();
						}
					}
					// the download belongs to another cache file, so that file is updated separately
					if (!isCurrent) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The whole download intent is passed on so its extras, including the
						// autoplay flag and PendingIntent, reach the updater along with the
						// original cache file name.
						startUpdater(audioCacheFilename, fromUri, toPath, intent);
					}
				}
			} else if ("com.brarodor.acc.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)
					 && (isCurrent || cache.contains(fromUri))) {
					// Byte counts are narrowed to int for NotificationCompat's setProgress; both
					// default to 0 when the extra is absent.
					long progressBytes = intent.getLongExtra("com.brarodor.acc.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.brarodor.acc.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Only the last path segment is shown, for example "/files/audio/track.mp3"
					// becomes "track.mp3".
					String filename = (toPath == null ? "" : getFileName(toPath));
						Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Uses the same id as startForeground in download(), so each progress update
					// replaces the foreground notification instead of adding one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.brarodor.acc.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)
					 && (isCurrent || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					// The count is given back under the same rule as DOWNLOADED: only for the
					// current file or a URI still in the pending set.
					if (isCurrent || isPendingDownload(fromUri)) {
						removePendingDownload(fromUri);
						finishDownload();
					}
				}
			} else if ("com.brarodor.acc.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)
					 && (isCurrent || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A downloader message is passed on when present; otherwise a generic error
					// broadcast with an empty EXTRA_FILE is sent.
					if ((message != null) && (message.length() > 0)) {
						broadcastErrorMessage(message);
					} else {
						broadcastError();
					}
					if (isCurrent || isPendingDownload(fromUri)) {
						removePendingDownload(fromUri);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Handles results of startUpdater, which runs for downloads that finished under a cache file
	 * other than the current one. SAVED always broadcasts DOWNLOADED, while CANCELLED and ERROR
	 * act only on a key that is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brarodor.acc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra(EXTRA_PATH);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent =
							(PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					// Both branches broadcast DOWNLOADED; only a key still in the pending set also
					// releases one active download.
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						broadcastDownloaded(key, path);
						finishDownload();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.brarodor.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0)
					 && isPendingDownload(key)) {
					removePendingDownload(key);
					finishDownload();
				}
			} else if ("com.brarodor.acc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0)
					 && isPendingDownload(key)) {
					removePendingDownload(key);
					finishDownload();
				}
			}
		}
	}

	/**
	 * Static, so it is shared by every instance and outlives each one; it is created lazily as a
	 * ConcurrentHashMap keyed by cache file name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of download() calls not yet matched by finishDownload; the service stays in the
	 * foreground while it is above zero.
	 */
	private int activeDownloads;
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * All three are wall-clock milliseconds. Example: a change at 1000, a save starting at 1200,
	 * another change at 1300, then SAVED sets lastSaveTime to 1200, and 1300 > 1200 keeps
	 * hasUnsavedChanges true.
	 */
	private long saveStartTime;
	/**
	 * An empty string means no named cache file; loadingFile and savingFile start null and are set
	 * to "" in onCreate.
	 */
	private String currentFile = "";
	private String loadingFile;
	private String savingFile;
	private String nextFile = "";
	/**
	 * Null whenever it would be empty; removePendingDownload drops it back to null after the last
	 * entry.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Attached to every map the service adopts. A failed delete broadcasts a formatted error that
	 * names the path and the item key.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
		new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key,path);
			} else {
				String message = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(key, message);
			}
		}
	};

	/**
	 * Field initializers run in textual order, so deleteListener is already set when this first
	 * map is built; onCreate later attaches statusListener to it.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Each status change counts as an unsaved change, is broadcast locally and is passed to the
	 * optional listener.
	 */
	private PlaylistLoader.StatusListener statusListener =
		new PlaylistLoader.StatusListener() {
		@Override
		public void onStatusChanged(String id, CacheItem.Status status) {
			markChanged();
			broadcastStatusChange(id, status);
			if (listener != null) {
				listener.onStatusChanged(id, status);
			}
		}
	};

	private StatusListener listener;

	private void markChanged() {
		lastChangeTime = System.currentTimeMillis();
	}

	private void markSaved() {
		// Uses the time the save began, not the time it finished, so changes made while the saver
		// ran still count as unsaved.
		lastSaveTime = saveStartTime;
	}

	// Remembers that a cache file is missing so later merges skip it
	private static void markNotFound(Context context, String filename) {
		// This prefix must match the one loadCache reads, or flagged files would be requested
		// again.
		final String PREF_NOTFOUND = "notfound_";
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences preferences = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(PREF_NOTFOUND + filename, true);
					editor.apply();
				}
			}
		}
	}

	private boolean hasUnsavedChanges() {
		// Strictly greater, so a change stamped at the exact millisecond the save began counts as
		// saved.
		return (lastChangeTime > lastSaveTime);
	}

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	private void removePendingDownload(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Skips null or empty names and a file already loading, so repeated requests start only one
	 * loader. loadingFile is set before the service starts so a result can be matched to it.
	 */
	void startLoader(String filename) {
		if ((filename != null) && (filename.length() > 0)
				 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(nextFile)) {
				nextFile = "";
			}
		}
	}

	private void startSaver(String filename, AudioCacheMap map) {
		if ((filename != null) && (filename.length() > 0)
				 && (map != null) && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered first, so getCache(filename) returns it by the time the saver
			// starts.
			registerCache(filename, map);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFile = filename;
			// Recorded at the start so markSaved can mark only changes made before this moment as
			// saved.
			saveStartTime = System.currentTimeMillis();
			// Started as a foreground service; on API 26 and later ContextCompat uses
			// startForegroundService.
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	private void saveCurrentIfChanged() {
		if (hasUnsavedChanges()) {
			// startSaver ignores an empty name, so with no named current file nothing is saved.
			startSaver(currentFile, cache);
		}
	}
	/**
	 * If no map is registered for filename, a new empty map is registered and loaded, and the old
	 * cache is not merged even when merge is true. If one is registered, it takes over the
	 * listeners, optionally merges the old cache, and becomes current.
	 */
	private void setCurrentCache(String filename, boolean merge) {
		AudioCacheMap cacheMap = getCache(filename);
		if (cacheMap == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			startLoader(filename);
		} else {
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusListener;
			// Skipped when both refer to the same map, so the map is never merged into itself.
			if (merge && (cache != null) && (cacheMap != cache)) {
				cacheMap.merge(cache);
			}
			cache = cacheMap;
		}
		currentFile = filename;
	}

	// Merges a loaded cache file into the current one, then deletes that file
	private boolean mergeAndDelete(String filename) {
		if ((filename != null) && (filename.length() > 0)
				 && !filename.equals(currentFile)) {
			AudioCacheMap cacheMap = getCache(filename);
			if (cacheMap != null) {
				cacheMap.deleteListener = deleteListener;
				cacheMap.statusListener = statusListener;
				// Merges the current entries into the loaded map, then makes that map current and
				// re-registers it under currentFile, so the current name keeps the combined
				// content.
				if ((cacheMap != cache) && (cache != null)) {
					cacheMap.merge(cache);
				}
				cache = cacheMap;
				registerCache(currentFile, cache);
				// getFileStreamPath resolves the name inside the app's private files directory,
				// where the loaded file is deleted asynchronously with a callback that ignores the
				// result.
				File file = getFileStreamPath(filename);
				String path = file.getAbsolutePath();
				if (file.exists()) {
					DeleteFileTask task = new DeleteFileTask(
						new DeleteFileTask.DeleteCallback() {
							public void onDeleted(boolean success) {
							}
						});
					task.execute(path);
				}
				// Flagged and unregistered even if the file was already gone, so loadCache will
				// not request this name again.
				markNotFound(this, filename);
				unregisterCache(filename);
				return true;
			}
		}
		return false;
	}

	/**
	 * Passing a null map removes the entry; null or empty names are ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (map != null) {
				cacheMaps.put(filename, map);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	private static void unregisterCache(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps != null) {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or for a name with no entry.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap map = null;
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps != null) {
				map = cacheMaps.get(filename);
			}
		}
		return map;
	}

	/**
	 * Runs only when all three strings are non-empty. The download intent's extras are copied
	 * first, so the name, key and path set afterwards replace any extras with the same keys.
	 */
	private void startUpdater(String audioCacheFilename,
							  String fromUri,
							  String toPath,
							  Intent downloadIntent) {
		if ((audioCacheFilename != null)
				 && !audioCacheFilename.isEmpty()
				 && (fromUri != null)
				 && !fromUri.isEmpty()
				 && (toPath != null)
				 && !toPath.isEmpty()) {
			Intent intent = new Intent(
				"com.brarodor.acc.AudioCacheUpdater.action.SET_DOWNLOADED",
				null,
				getApplicationContext(),
				AudioCacheUpdater.class);
			if (downloadIntent != null) {
				Bundle extras = downloadIntent.getExtras();
				intent.putExtras(extras);
			}
			intent.putExtra("com.brarodor.acc.extra.AUDIO_CACHE_FILENAME",
							audioCacheFilename);
			intent.putExtra(EXTRA_KEY, fromUri);
			intent.putExtra(EXTRA_PATH, toPath);
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	private void broadcastStatusChange(String id, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum constant name, so a receiver can turn it back with
		// valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, id);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_FILE is empty, so a receiver cannot tie this error to an item.
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Variant that also names the item, used when a delete fails.
	 */
	void broadcastErrorMessage(String file, String message) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_ERROR_MESSAGE, message);
			intent.putExtra(EXTRA_FILE, file);
			broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by download() when a usable cached copy already exists, instead of starting a download.
	 */
	void broadcastInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Built once and reused, so every later call changes the same builder. Its channel id
	 * "audio_cache" must match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(
						getApplicationContext(),
						"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Cuts after the last '/', or after the last '\\' only if there is no '/'. For example
	 * "C:\\a\\b.mp3" gives "b.mp3", "a/b\\c" gives "b\\c", and null gives "".
	 */
	private static String getFileName(String path) {
		String filename = "";
		if (path != null) {
			filename = path;
			int index = filename.lastIndexOf('/');
			if (index < 0) {
				index = filename.lastIndexOf('\\');
			}
			if (index >= 0) {
				filename = filename.substring(index + 1);
			}
		}
		return filename;
	}

	/**
	 * These setters do nothing after onDestroy has set cache to null.
	 */
	public void setItemStatus(String id, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(id, status);
		}
	}

	@Override
	public void setItemFlag(String id, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(id, downloaded);
		}
	}

	public void setItemProgress(String id, int percent) {
		if (cache != null) {
			cache.setProgress(id, percent);
		}
	}

	/**
	 * Asks the loader for a merge-and-delete load of another file. The current file and any name
	 * flagged as not found by markNotFound are skipped.
	 */
	@Override
	public void loadCache(String filename) {
		if ((filename.length() > 0)
				 && !filename.equals(currentFile)) {
			final String PREF_NOTFOUND = "notfound_";
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean(PREF_NOTFOUND + filename, false);
			}
			if (!notFound) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	/**
	 * Opening the current file does nothing. With no named current file the in-memory map is
	 * merged. Otherwise the current map is registered and saved under its old name before
	 * switching without a merge.
	 */
	@Override
	public void openCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFile)) {
					return;
				}
				// With no current file, the in-memory cache is merged into a map registered under the
				// new name. With none registered, an empty map replaces it while the file loads.
				if ((currentFile == null) || (currentFile.length() <= 0)) {
					setCurrentCache(filename, true);
					return;
				}
				registerCache(currentFile, cache);
				saveCache(currentFile);
			}
			setCurrentCache(filename, false);
		}

	}

	boolean isPendingDownload(String fromUri) {
		return (pendingDownloads != null)
				 && (fromUri != null)
				 && pendingDownloads.contains(fromUri);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or newly
	 * queued. It returns false when there is no cache, the URI is null or empty, or storage is
	 * unavailable; in those cases the count it took is given back at the end.
	 */
	public boolean download(
			String fromUri,
			boolean overwriteExistingFile,
			boolean autoPlay,
			PendingIntent autoplayIntent) {
		boolean pending = false;
		if (isPendingDownload(fromUri)) {
			pending = true;
		} else {
			Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
			// The count and the foreground state start before any check below. A call that ends
			// without a pending download gives its count back through finishDownload().
			++activeDownloads;
			startForeground(R.id.audio_download_notification, notification);
			if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
				boolean needsDownload = true;
				// Example: a cached URI whose file still exists gets READY and an ALREADY_IN_CACHE
				// broadcast. It never enters the pending set, so the check at the end calls
				// finishDownload and the count returns to its earlier value.
				if (!overwriteExistingFile && cache.isCached(fromUri)) {
					String inCache = cache.getPath(fromUri);
					File file = new File(inCache);
					// If the recorded file is gone, needsDownload stays true and the URI is
					// downloaded again.
					if (file.exists()) {
						needsDownload = false;
						pending = true;
						cache.setStatus(fromUri, CacheItem.Status.READY);
						broadcastInCache(fromUri, inCache);
					}
				}
				if (needsDownload) {
					if (CacheSettings.isStorageAvailable()) {
						needsDownload = false;
						pending = true;
						cache.setStatus(fromUri, CacheItem.Status.QUEUED);
						File file = new File(cache.getDirectory());
						file.mkdirs();
						// The generated name is stored in the item first, and the full target path
						// is then read back through getPath.
						String toPath = cache.createFileName(fromUri);
						cache.setFileName(fromUri, toPath);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra(EXTRA_FROM_URI, fromUri);
						intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
						intent.putExtra("com.brarodor.acc.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
						// Tags the request with the cache file current now, which
						// FileDownloaderReceiver later compares with currentFile to get isCurrent.
						intent.putExtra("com.brarodor.acc.extra.AUDIO_CACHE_FILENAME", currentFile);
						intent.putExtra("com.brarodor.acc.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
						}
						intent.putExtra(EXTRA_OVERWRITE, false);
						// text/html is rejected as a response type, so a web page is not saved in
						// place of audio.
						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.brarodor.acc.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
						startService(intent);
						// Added to the pending set so the count taken above is given back only
						// when DOWNLOADED, CANCELLED or ERROR arrives for this URI.
						addPendingDownload(fromUri);
					}
				}
			}
			if (!isPendingDownload(fromUri)) {
				finishDownload();
			}
		}
		return pending;
	}

	public boolean queueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	public void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items are cancelled. The active count is released by the
		// CANCELLED broadcast handling, not here.
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			CacheItem.Status status = cache.getStatus(fromUri);
			if (status == CacheItem.Status.QUEUED
					 || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent(
					"com.brarodor.acc.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra("com.brarodor.acc.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.brarodor.acc.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true for any cached item, even when its path is empty or the asynchronous delete
	 * later fails. A missing file is reset at once, without a DELETED broadcast.
	 */
	public boolean deleteItem(String fromUri) {
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)
				 && CacheSettings.isStorageAvailable()) {
			if (cache.isCached(fromUri)) {
				String path = cache.getPath(fromUri);
				if ((path != null) && (path.length() > 0)) {
					File file = new File(path);
					if (file.exists()) {
						DeleteFileTask task = new DeleteFileTask(
							new DeleteFileTask.DeleteCallback() {
							public void onDeleted(boolean success) {
								if (success) {
									cache.setDownloaded(fromUri, false);
									cache.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else {
									String message = getString(R.string.unable_to_delete_file, path);
									broadcastErrorMessage(fromUri, message);
								}
							}
						});
						task.execute(path);
					} else {
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public CacheItem getItem(String id) {
		if (cache != null) {
			return cache.getItem(id);
		}
		// Callers get an empty item rather than null when there is no cache.
		return CacheItem.empty();
	}

	public boolean isItemDownloaded(String id) {
		if (cache != null) {
			return cache.contains(id);
		}
		return false;
	}

	public boolean hasItem(String id) {
		if (cache != null) {
			return cache.contains(id);
		}
		return false;
	}

	public String getItemPath(String id) {
		if (cache != null) {
			return cache.getPath(id);
		}
		return "";
	}

	// Leaves the foreground state once no download is running
	private void finishDownload() {
		// Every call to download() that is not already pending adds one here. Each DOWNLOADED,
		// CANCELLED or ERROR for a counted URI takes one off, and so does a call that starts none. The clamp keeps extra decrements
		// from driving the count below zero.
		--activeDownloads;
		// The clamp to zero means extra finishDownload calls cannot leave the count negative and
		// delay the next stop.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			// The save request is sent while the service is still in the foreground, and
			// stopForeground(true) then also removes the download notification.
			saveCurrentIfChanged();
			stopForeground(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(
			Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26 onward, and the "audio_cache" channel must exist
		// before the foreground notification is posted there. It is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				channelName,
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Swaps a null map or AudioCacheMap.EMPTY for a fresh one, so items are never written into
		// EMPTY.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = statusListener;
		// Each receiver is registered only once. savingFile and loadingFile start as "" at
		// registration, so the later equals checks compare against a string rather than null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brarodor.acc.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brarodor.acc.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brarodor.acc.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brarodor.acc.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brarodor.acc.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brarodor.acc.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brarodor.acc.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brarodor.acc.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brarodor.acc.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brarodor.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.brarodor.acc.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brarodor.acc.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brarodor.acc.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.brarodor.acc.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.brarodor.acc.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	@Override
	public void onDestroy() {
		// Receivers are removed first so no late broadcast changes state during teardown.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// savingFile was cleared above, so startSaver's same-file guard cannot skip this final
		// save.
		saveCurrentIfChanged();
		if (cache != null) {
			// Detaching the listeners keeps a map that stays in the static registry from calling
			// back into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing filename falls back to currentFile. With ONLY_IF_CHANGED set,
			// the save runs only when hasUnsavedChanges is true.
			if (((filename == null) || (filename.length() == 0))
					 && (currentFile != null) && (currentFile.length() > 0)) {
				filename = currentFile;
			}
			boolean onlyIfChanged =
				intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (((filename == null) || (filename.length() == 0))
					 && (currentFile != null) && (currentFile.length() > 0)) {
				filename = currentFile;
			}
			startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent =
				(PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// until a new start request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
