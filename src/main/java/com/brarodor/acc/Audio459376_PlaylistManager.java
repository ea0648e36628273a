/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Each request first records a PlaylistStatus in a volatile
 * field and in a private SharedPreferences file, so static helpers such as isLoading can read
 * progress from another component through readStatus. A successful load stores its result in the
 * static loadedPlaylist, which later expand and save requests use as their input, so a load or
 * setLoadedPlaylist must come before them. Expansion builds a new playlist from four string-array
 * resources named in the intent and can save it afterwards. Cancel requests are handled in
 * onStartCommand on the main thread; they mark the current loader and builder cancelled, and the
 * worker checks this when its step returns.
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

public class Audio459376_PlaylistManager extends IntentService
{
   /**
    * Prefixes the action and broadcast names and the preferences file name; the extra keys use
    * their own literal prefix instead.
    */
   private static final String packageName = ("com.brarodor.acc.Audio459376");

   /**
    * Set by onStartCommand on the main thread and read on the worker thread, hence volatile;
    * nothing resets it, so it holds for the rest of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast report
    * its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Loader or saver of the current request, shared with onStartCommand and onDestroy so they can
    * mark it cancelled.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   /**
    * Builder of the latest expand request; it stays set afterwards, so a cancelled builder also
    * blocks later load broadcasts in this instance.
    */
   private volatile Playlist.Builder expander;
   /**
    * Static, so it outlives the service instance; set by a successful load or expand or by
    * setLoadedPlaylist, and read as the input of expand and save.
    */
   private static Playlist loadedPlaylist = null;

   /**
    * Every broadcast of this class goes through it, so only receivers registered with
    * LocalBroadcastManager in this process get them.
    */
   private LocalBroadcastManager broadcaster;

   // Intent actions
   static final String ACTION_LOAD = (packageName + ".PlaylistManager.action.LOAD");
   /**
    * EXPAND reads the four resource id extras and, for the optional save, EXTRA_FILENAME and
    * EXTRA_SAVE_AFTER_EXPANDING; it works on loadedPlaylist, not on a file.
    */
   static final String ACTION_EXPAND = (packageName + ".PlaylistManager.action.EXPAND");
   /**
    * SAVE writes loadedPlaylist under the name in EXTRA_FILENAME.
    */
   static final String ACTION_SAVE = (packageName + ".PlaylistManager.action.SAVE");
   /**
    * Acted on in onStartCommand; onHandleIntent receives it too but does nothing with it.
    */
   static final String ACTION_CANCEL = (packageName + ".PlaylistManager.action.CANCEL");

   // Broadcast actions
   static final String BROADCAST_PLAYLIST_LOADED = (packageName + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
   static final String BROADCAST_PLAYLIST_EXPANDED = (packageName + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   static final String BROADCAST_PLAYLIST_SAVED = (packageName + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
   /**
    * Sent when a load that was not cancelled returns no playlist, with EXTRA_STATUS giving the
    * reason.
    */
   static final String BROADCAST_PLAYLIST_NOT_LOADED = (packageName + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   /**
    * Sent by broadcastError with EXTRA_STATUS and, where known, the filename or playlist id.
    */
   static final String BROADCAST_ERROR = (packageName + ".PlaylistManager.broadcast.ERROR");

   // Intent extras
   public static final String EXTRA_FILENAME = ("com.brarodor.acc.PlaylistManager.extra.FILENAME");
   /**
    * Carries Playlist.id in the loaded, expanded and error broadcasts.
    */
   public static final String EXTRA_PLAYLIST_ID = ("com.brarodor.acc.PlaylistManager.extra.PLAYLIST_ID");
   /**
    * Zero turns off the age check in loadPlaylist; when the extra is absent onHandleIntent uses
    * 60*60*24*1000 = 86,400,000 ms, one day.
    */
   static final String EXTRA_MAX_AGE_MILLISECS = ("com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS");
   static final String EXTRA_STATUS = ("com.brarodor.acc.PlaylistManager.extra.STATUS");
   /**
    * Each of the four resource extras must name a string-array resource; a missing extra reads as
    * 0, which getStringArray rejects with Resources.NotFoundException.
    */
   static final String EXTRA_FILES_RES_ID = ("com.brarodor.acc.PlaylistManager.extra.FILES_RES_ID");
   static final String EXTRA_TITLES_RES_ID = ("com.brarodor.acc.PlaylistManager.extra.TITLES_RES_ID");
   static final String EXTRA_DESCRIPTIONS_RES_ID = ("com.brarodor.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID");
   static final String EXTRA_TRACK_TYPES_RES_ID = ("com.brarodor.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID");
   /**
    * The save after expanding happens only when this is true and EXTRA_FILENAME is not empty.
    */
   static final String EXTRA_SAVE_AFTER_EXPANDING = ("com.brarodor.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING");

   // Preferences
   private static final String PREFS_FILE_PLAYLIST_MGR = (packageName + "." + "PlaylistManager");
   /**
    * Key under which setStatus stores the enum constant name and readStatus reads it back.
    */
   private static final String PREF_PLAYLIST_STATUS = "STATUS";

   public Audio459376_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audio459376_PlaylistManager");
   }

   /**
    * Helper method which will create and return an intent properly populated with the data
    * required to start loading a persisted playlist.
    */
   static Intent createLoadIntent(final Context context, final String filename)
   {
      final Intent intent = new Intent(Audio459376_PlaylistManager.ACTION_LOAD, null, context, Audio459376_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Zero accepts the file at any age; without this extra onHandleIntent would apply its
      // one-day default.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Loads a persisted playlist if one exists and optionally has been stored for no longer than
    * {@code maxAgeMilliseconds} milliseconds.
    *
    * @param playlistName uniquely identifies a persisted playlist
    * @param maxAgeMilliseconds specifies the maximum age a persisted playlist can be to be restored.
    *                           If {@code maxAgeMilliseconds} is 0, no age comparison takes place.
    * @return a playlist read from a persisted playlist file, or null if one couldn't be loaded
    */
   private Playlist loadPlaylist(final String playlistName, final long maxAgeMilliseconds)
   {
      Playlist playlist = null;

      // A new loader per call replaces the earlier one, so a cancel reaches the request now
      // running.
      playlistFile = new Playlist.PlaylistLoader();
      if (playlistFile != null)
      {
         try
         {
            // Taken before the load, so the file's age is measured from when the request started.
            final long startingTimestamp = System.currentTimeMillis();

            // Make sure we have access to the file and can retrieve its last modified date
            playlistFile.load(this, playlistName);
            // Returns null; a cancelled load leaves the status alone, so the caller still sees LOADING.
            if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) return (playlist);

            // Example: a start of 10,000,000 and a file timestamp of 9,000,000 give 1,000,000 ms,
            // fresh under a one-day limit; a negative result means the file is dated after the
            // start and counts as stale too.
            final long diffMilliseconds = startingTimestamp - playlistFile.timestamp;

            // If necessary, check that the file is fresh (i.e. not older than maxAgeMilliseconds)
            if ((maxAgeMilliseconds > 0L) && ((diffMilliseconds < 0)
                                              || (diffMilliseconds > maxAgeMilliseconds)))
            {
               // A stale file is not read; the result stays null and onHandleIntent reports it
               // with BROADCAST_PLAYLIST_NOT_LOADED.
               setStatus(PlaylistStatus.STALE);
            }
            else
            {
               // Go ahead and read it
               playlist = playlistFile.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService hears of the playlist here, before onHandleIntent stores it in
               // loadedPlaylist and broadcasts.
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch (FileNotFoundException fnfe) {setStatus(PlaylistStatus.NOT_FOUND);}
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            // Any other I/O failure also leaves the result null.
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return (playlist);
   }

   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      // Returned when no status has been stored in the preferences file.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      final SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_PLAYLIST_MGR, Context.MODE_PRIVATE);
      if ((preferences != null) && preferences.contains(PREF_PLAYLIST_STATUS))
      {
         // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
         // Renaming a constant therefore breaks any value already stored.
         status = PlaylistStatus.valueOf(preferences.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return (status);
   }

   public static String getActionPrefix()
   {
      // Shared start of every action and broadcast name, so a caller can match them by prefix; the
      // extra keys do not share it.
      return (packageName + ".PlaylistManager.");
   }

   static void setLoadedPlaylist(final Playlist playlistToLoad)
   {
      // Lets another component supply the playlist that later EXPAND or SAVE requests use, without
      // loading a file.
      loadedPlaylist = playlistToLoad;
   }

   private void savePlaylist(final Playlist playlistToSave, final String playlistName)
   {
      // A null playlist, a null name or an empty name skips the save and falls through to
      // ERROR_SAVING and an error broadcast.
      if ((playlistToSave != null) && (playlistName != null) && (!"".equals(playlistName)))
      {
         // Set before the saver exists; onDestroy does not cancel the loader while the status is
         // SAVING.
         setStatus(PlaylistStatus.SAVING);

         playlistFile = new Playlist.PlaylistLoader(playlistToSave);
         if (playlistFile != null)
         {
            try
            {
               playlistFile.save(this, playlistName);
               setStatus(PlaylistStatus.SAVED);

               // Broadcast that we've successfully saved the playlist
               final Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
               broadcaster.sendBroadcast(broadcastIntent);

               // Skips the error path below, which is reached only after bad arguments or an
               // IOException from save.
               return;
            }
            catch (IOException ioe) {ioe.printStackTrace();}
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistName, null);
   }

   private void setStatus(final PlaylistStatus newStatus)
   {
      // The field is written first, so broadcastError on this thread reports the new status even
      // if the preferences are unavailable.
      status = newStatus;

      final SharedPreferences prefs = getSharedPreferences(PREFS_FILE_PLAYLIST_MGR, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         final SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(PREF_PLAYLIST_STATUS, status.name());
            // commit writes synchronously, so the stored status is updated before this method
            // returns.
            prefsEditor.commit();
         }
      }
   }

   /**
    * Broadcasts {@code BROADCAST_ERROR} whenever there's a problem loading,
    * expanding, or saving a playlist. Field {@code EXTRA_STATUS} is always
    * set on the broadcast Intent but {@code EXTRA_FILENAME} or
    * {@code EXTRA_PLAYLIST_ID} is set (to the corresponding value) only when
    * appropriate.
    *
    * @param playlistFilename is set if we need to specify a playlistFilename
    *                         with the broadcast notification
    * @param playlistId is set if we need to specify a playlistId
    *                         with the broadcast notification
    */
   private void broadcastError(String playlistFilename, String playlistId)
   {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Callers set the status just before calling, so this extra names the failure, such as
      // ERROR_SAVING or CANCELLED_EXPANDING.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (playlistFilename != null) broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
      if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   static Playlist getLoadedPlaylist()
   {
      return (loadedPlaylist);
   }

   static boolean isExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.EXPANDING) ? true : false);
   }

   static boolean isLoading(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      // EXPANDING also counts as loading here.
      return (((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ? true : false);
   }

   static boolean isSaving(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      // EXPANDING also counts as saving; an expand request can end by saving.
      return (((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ? true : false);
   }

   public void onCreate()
   {
      super.onCreate();

      // onCreate runs before onStartCommand and onHandleIntent, so the broadcaster is ready for
      // the first request.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy()
   {
      // A save is never cancelled here; a running or pending load is stopped by setting its state
      // directly.
      if ((status != PlaylistStatus.SAVING) // we can't cancel saving
          && (playlistFile != null)
          && (playlistFile.isRunning() || playlistFile.isPending()))
      {
         playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if ((expander != null) && (expander.isPending() || expander.isRunning()))
      {
         // An expand still pending or running is cancelled so its result is discarded.
         expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Handles load, expand and save requests on the service's worker thread.
    * Cancel requests are handled in {@code onStartCommand()}.
    */
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // Stored first so isLoading in other components reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (60*60*24*1000));

            // An empty or null filename fails without touching the loader; the filename extra is
            // added only when not null.
            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

               // Any of three signals counts as cancelled: the service flag, the loader's own
               // state, or a cancelled builder left from an earlier expand in this instance.
               if ((!cancelled) && ((playlistFile == null) || (playlistFile.isCancelled() == false))
                   && ((expander == null) || (expander.isCancelled() == false)))
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist changes only on a load that was not cancelled and
                        // returned a playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                     }
                  }
                  else
                  {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries the reason set during loading (STALE, NOT_FOUND or ERROR_LOADING).
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }

                  // Returns so the cancelled branch below does not also run.
                  return;
               }
               else
               {
                  // A cancelled load reports CANCELLED_LOADING, replacing the LOADING that
                  // loadPlaylist leaves stored on cancel.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once, so a setLoadedPlaylist from another thread during the build does not
            // change the input.
            final Playlist playlistToExpand = loadedPlaylist;
            if (playlistToExpand == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            boolean saveAfterExpanding = false;
            // Kept for the error broadcasts sent after the build.
            final String playlistId = playlistToExpand.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test too, and savePlaylist then reports ERROR_SAVING.
            if ((!"".equals(playlistName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
            {
               saveAfterExpanding = true;
            }

            Playlist playlist = null;

            // A CANCEL received earlier by this instance stops the request before any resource is
            // read.
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistToExpand.id);
               return;
            }
            else
            {
               if (playlistToExpand != null)
               {
                  final Resources resources = getResources();

                  if (resources != null)
                  {
                     // The builder starts from the loaded playlist's id and title, and path,
                     // folder and lastSaved are copied so the expanded playlist keeps them.
                     expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.title);
                     if (expander != null)
                     {
                        final String[] filenames = getResources().getStringArray(filesResId);
                        final String[] titles = getResources().getStringArray(titlesResId);
                        final String[] descriptions = getResources().getStringArray(descriptionsResId);
                        final String[] trackTypes = getResources().getStringArray(trackTypesResId);

                        expander.path = playlistToExpand.path;
                        expander.playlistId = playlistToExpand.id;
                        expander.folder = playlistToExpand.folder;
                        expander.lastSaved = playlistToExpand.lastSaved;
                        // The four arrays are passed together to addTracks, and build returns the
                        // expanded playlist.
                        playlist = expander
                                     .addTracks(filenames, titles, descriptions, trackTypes)
                                     .build();
                     }
                  }
               }
            }

            // Cancellation is checked after build returns, so a cancelled builder's result is
            // dropped even if it is not null.
            if ((expander != null) && (expander.isCancelled() == true)) // cancelled expand operation
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
            else if (playlist != null) // expand operation succeeded
            {
               setStatus(PlaylistStatus.EXPANDED);

               // AudioService receives the expanded playlist before the broadcast goes out.
               AudioService.onPlaylistExpanded(playlist);

               if (playlist != null)
               {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces loadedPlaylist, so a later SAVE writes the
                  // expanded tracks.
                  loadedPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcaster.sendBroadcast(broadcastIntent);
               }

               if (saveAfterExpanding)
               {
                  // savePlaylist sets SAVING, then SAVED with its own broadcast, or ERROR_SAVING
                  // with an error broadcast.
                  savePlaylist(playlist, playlistName);
               }
            }
            else // expand operation failed
            {
               // Reached when the resources or the builder were unavailable, or build returned
               // null.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // A null loadedPlaylist or missing filename ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // handled in onStartCommand()
         }
      }
   }

   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
         // waits behind the request now running; this lets a cancel reach that request.
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            cancelled = true;
            if (playlistFile != null)
            {
               playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats these cancellations for work
            // still pending or running.
            stopSelf();
         }
      }

      // The superclass still queues the CANCEL intent for onHandleIntent, where it has no effect.
      return (super.onStartCommand(intent, flags, startId));
   }
}
