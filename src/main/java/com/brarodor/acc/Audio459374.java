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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the control bar buttons and its own item-click and
 * context-menu listener for the list rows; refreshAdapter passes this instance to PlaylistAdapter
 * for all three roles.
 */
public class Audio459374 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean enabledFlag = true;
   /**
    * Set only by onToolbarSwatchReady when the swatch primary color is not opaque white, and then
    * used as the background of the music controls bar.
    */
   private int toolbarColor;

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * The pending sound type (1 ringtone, 2 notification, 3 alarm, matching the context menu
    * groups) and the track index survive the asynchronous permission steps: the confirm dialogs,
    * the write-settings screen round trip and the runtime permission result. -1 in either field
    * means nothing is pending, and every end of the sequence, granted or declined, resets both to
    * -1.
    */
   private int pendingPermissionType = -1;
   private int pendingItemIndex = -1;
   /**
    * -1 until onCreate resolves it through AppUtils; the share actions use it to name the app in
    * their fallback text.
    */
   int appNameId = -1;
   /**
    * The last text written to the track title, kept even when the title view is missing so it can
    * be saved in the instance state and compared against the no_track string before the title is
    * overwritten.
    */
   private String statusText;

   /**
    * Contents of the track-info dialog (id 2), filled by setTrackInfo and copied into the dialog
    * view by onPrepareDialog; all of them, plus the scroll offset and showingTrackInfo, are saved
    * and restored across recreation so an open dialog comes back with the same text.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll of the dialog's description area: reset to 0 when a new dialog opens, read
    * from the ScrollView in onSaveInstanceState and reapplied after the view is laid out.
    */
   int trackInfoScrollY;
   /**
    * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
    * view only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * The item whose metadata is being fetched while the progress dialog (id 3) is up, and the task
    * doing the fetch. pendingItem is saved as a parcelable so a recreated activity knows a fetch
    * was running; both are cleared when results arrive, when the progress dialog is cancelled and
    * in onDestroy.
    */
   AudioItem pendingItem;
   TrackInfoTask pendingTask;
   /**
    * Inflated once in onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can
    * reach the dialog's child views.
    */
   private View trackInfoView;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A live stream whose URL equals this value skips the metadata fetch and shows empty metadata
    * instead; it is saved and restored under its own key in the instance state.
    */
   volatile String lastBadUrl;
   /**
    * One Toast reused by showToast, so rapid shuffle or repeat changes replace the text shown
    * instead of queueing a toast per change.
    */
   private Toast toast = null;
   /**
    * Tint colors for the control bar: selected for the active controls and text, unselected for
    * the shuffle and repeat indicators when their mode is off. applyThemeColors replaces these
    * starting values.
    */
   private int selectedColor = 0xDFFFFFFF;
   private int unselectedColor = 0xDFFFFFFF;

   /**
    * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop;
    * serviceBinding is set when a bind is requested and only cleared in onStop, so onStart's check
    * skips a second bind while either is true.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Feature switches for the row context menu entries and the share action item; each is checked
    * both when the menu is built and when an entry is chosen.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   private static ParentChecker parentChecker = new ParentChecker();

   // Blinks the current time while playback is paused
   private Blinker timeBlinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         // currentTimeView is found lazily by setCurrentTimeText, so the blinker does nothing
         // until the time has been set at least once.
         if (currentTimeView != null) {
            // Toggles on each tick. timeVisible starts false, so the first tick hides the time.
            // stopTimeBlink forces it visible again.
            if (timeVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeVisible = !timeVisible;
         }
      }
   });

   /**
    * The playlist shown in the list. It is built in onCreate, replaced by the manager's playlist
    * on the loaded and expanded broadcasts, and swapped for the service's own instance in
    * onServiceConnected when both are the same playlist, so local and service changes then act on
    * one object.
    */
   private Playlist playlist;
   /**
    * Decided by Playlist.isExpandable over the track types and files arrays. When true, the
    * playlist goes through the manager service, the refresh menu item is offered, the playlist is
    * saved in onStop and rechecked in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * autoPlayTrack comes from the launching intent's AutoPlayTrack extra (-1 for none) and
    * autoPlayPending asks for track 0. Whichever of refreshAdapter and onServiceConnected first
    * sees both a playlist and a bound service consumes them.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;
   /**
    * Set in onRetainCustomNonConfigurationInstance just before a configuration change and cleared
    * again in onPause.
    */
   private boolean retainingInstance;

   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   /**
    * refreshItem holds the refresh menu item only when refreshNeeded is true; refreshSpinPending
    * remembers a spinner request that arrived before the item existed. Both booleans are saved in
    * the instance state.
    */
   private MenuItem refreshItem;
   private boolean refreshSpinPending;
   private boolean refreshNeeded;
   private PlaylistLoader cacheObserver;
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * All receivers here are registered with this local manager, so they only see broadcasts sent
    * inside the app process through LocalBroadcastManager.
    */
   private LocalBroadcastManager broadcastManager;
   private AudioService audioService;
   /**
    * Holds the return value of bindService, so onStop unbinds the cache connection only when the
    * bind actually succeeded.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   /**
    * Cancelled and dropped in onStop; a new one is started each time the cache service connects.
    */
   private CacheSyncTask cacheSyncTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Cached because updatePlayPauseButtons toggles their visibility on each state change; each is
    * looked up again if still null.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Blink phase of the current time text, flipped on each blinker tick.
    */
   private boolean timeVisible = false;

   /**
    * Created with no Looper argument, so it binds to the thread that builds the activity, the main
    * thread; showTrackInfo and the error paths post UI work through it.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;

   // Updates the seek bar and current time once a second while playing
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Reads the service position and writes it to the seek bar and time text, then reposts
         // itself after 1000 ms only while the service reports playing, so the chain ends by
         // itself on pause or stop and updatePlayerUi starts it again. A position of -1 shows 0:00
         // as the time.
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   @Override
   protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
      // Opaque white (0xFFFFFFFF) is treated as no color here and in applyThemeColors: the
      // controls bar keeps its background, and a white accent makes applyThemeColors fall back to
      // the toolbar theme's text color.
      if (primaryColor != 0xFFFFFFFF) {
         toolbarColor = primaryColor;
         LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(accentColor);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio459374_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 is the system write-settings screen started by
      // requestWriteSettingsPermission. The grant is rechecked with canWriteSettings rather than
      // taken from resultCode; when writing is now allowed and a request is pending, the flow
      // moves on to the storage-permission step, otherwise the pending request is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingPermissionType != -1 && pendingItemIndex != -1) {
               requestRingtonePermissionAndSet(pendingPermissionType, pendingItemIndex);
            }
         }
         else {
            pendingPermissionType = -1;
            pendingItemIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request codes are the sound types passed to requestPermissions (1, 2, 3), each mapped
      // to its RingtoneManager type. The length check covers an empty grant array, and the pending
      // fields are reset after every result, including codes handled by super.
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingPermissionType = -1;
      pendingItemIndex = -1;
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Managed dialogs: 2 is the track-info alert and 3 the indeterminate progress shown while
      // metadata is fetched. showDialog creates each only once and reuses it, so the content is
      // filled in onPrepareDialog, and removeDialog(3) forces a fresh progress dialog the next
      // time.
      switch (id) {
         case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent because the builder takes it through setView; the reference
            // is kept for onPrepareDialog to fill.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   // Both OK and cancel clear the flag, so a later save does not record the dialog
                   // as open.
                   showingTrackInfo = false;
                }
             }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                   showingTrackInfo = false;
                }
             }).create();
         }
         case 3: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog cancels the running metadata task and forgets
                  // the item, so a late result has nothing pending to show; removing dialog 3
                  // makes the next request build a new progress dialog.
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return dialog;
         }
      }
      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, final Dialog dialog) {
      // For dialog 2, copies the stored track-info strings into the view; for dialog 3, starts the
      // metadata fetch for pendingItem, so each showDialog(3) launches exactly one fetch.
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // A null or empty title shows the track_has_no_title string instead of a blank
               // line.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               } else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, shoutcast and description each have a heading, a divider line
            // and a text view. A section is shown only when its string is non-empty and is
            // otherwise set GONE as a whole, so hidden sections take no space; setTrackInfo always
            // empties artist, album and year.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text has been laid out;
                  // scrolling earlier would be clamped to the old content height. Example: a saved
                  // offset of 240 restored in onCreate is reapplied here after rotation, while a
                  // newly opened dialog scrolls to 0.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3) {
         final AudioItem item = pendingItem;
         if (item != null) {
            // Three fetch paths: a live stream fetches its page with HtmlFetchTask, an asset is
            // read with AssetInfoTask from an opened asset descriptor, and any other item goes to
            // FileMetadataTask with its URI. Each listener receives this activity and the item.
            if (item.type.isLiveStream()) {
               // A live stream's page is fetched only when its URL differs from lastBadUrl.
               // Otherwise empty metadata is shown without a fetch.
               if (isNewUrl(item.uri)) {
                  pendingItem = item;
                  HtmlFetchTask.ResultListener listener = new Audio459374ResultListener(this, item);
                  // The local shares the field's name; assigning it to the field lets the progress
                  // dialog's cancel listener and onDestroy cancel it.
                  HtmlFetchTask pendingTask = new HtmlFetchTask(listener);
                  this.pendingTask = pendingTask;
                  pendingTask.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, TrackMetadata.empty());
               return;
            } else {
               pendingItem = item;
               InfoCallback listener = new Audio459374InfoCallback(this, item);
               if (item.isAsset()) {
                  AssetInfoTask pendingTask = new AssetInfoTask(listener);
                  this.pendingTask = pendingTask;
                  try {
                     // Assets live under the playlist folder when one is set. Example: folder
                     // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder leaves
                     // the uri as it is.
                     String assetPath = item.uri;
                     String folder = playlist.folder;
                     if (!(folder == null) && !"".equals(folder)) {
                        assetPath = folder + "/" + assetPath;
                     }
                     AssetFileDescriptor assetFDE = getAssets().openFd(assetPath);
                     pendingTask.execute(new AssetFileDescriptor[]{assetFDE});
                  }
                  catch (IOException e) {
                     // When the asset cannot be opened, the pending state is cleared and a task
                     // that clears the track info is posted instead of a fetch, and the method
                     // still returns so the error toast below is not also posted.
                     e.printStackTrace();
                     this.pendingTask = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(new Audio459374ClearTrackInfoTask(this, item));
                     }
                  }
                  return;
               }
               FileMetadataTask pendingTask = new FileMetadataTask(listener);
               this.pendingTask = pendingTask;
               pendingTask.execute(new String[] { item.uri });
               return;
            }
         }
         // Reached only when no item was pending, for example when the progress dialog is
         // re-prepared after its item was cleared; an error toast task is posted instead of a
         // fetch.
         if (handler != null) {
            handler.post(new Audio459374ErrorToastTask(this));
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Setup order matters: views and listeners first, then restored state, then the playlist
      // decision, which can call refreshAdapter and so needs the recycler and layout manager to
      // exist; it ends by applying the theme colors with white, meaning the toolbar text color,
      // until the swatch arrives.
      super.onCreate(savedInstanceState);

      // Get broadcast manager for sending messages
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio459374_activity_title);

      // The controls bar is a ViewStub swapped for the music_controls layout; if inflation yields
      // no view, the stub itself is hidden.
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated layout keeps its own root id instead of taking one
         // from the stub.
         musicControlsStub.setInflatedId(View.NO_ID);
         View musicControlsView = musicControlsStub.inflate();
         if (musicControlsView == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         // The play and pause buttons are cached because their visibility is toggled later; the
         // other four controls are found again whenever they are tinted.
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

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // Configure list
      recycler = (RecyclerView)findViewById(R.id.recycler);
      // setHasFixedSize tells RecyclerView that adapter content changes do not alter its own size,
      // so it can skip a full relayout on item changes. The recycler is required here; it is used
      // without a null check.
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      if (appNameId == -1) {
         appNameId = AppUtils.getAppNameId(this);
      }

      // True when a metadata fetch was in progress at save time; together with showingTrackInfo it
      // decides below whether a day-old stored playlist is acceptable.
      boolean isGettingTrackInfo = false;
      if (savedInstanceState != null) {
         // These keys must match the ones written in onSaveInstanceState; missing strings come
         // back null and the scroll offset defaults to 0.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            isGettingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The restored status text is written straight into the title view so the title survives
         // recreation before the service reconnects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshSpinPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         // -1 when the extra is absent, meaning no track is to start automatically.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;
      // Three cases: manager idle and playlist expandable means ask the manager to load the stored
      // copy; manager idle and not expandable means build the playlist from the resource arrays
      // now; manager busy means only recompute the flags on a fresh start and show the spinner if
      // it is expanding, leaving the result to PlaylistManagerReceiver.
      if (!Audio459374_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio459374_track_types, R.array.Audio459374_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // Try to load the playlist; accept a day-old copy unless track info is being shown
            boolean expiredAllowed = !(showingTrackInfo || isGettingTrackInfo);
            // 86400000 ms is 24 × 60 × 60 × 1000, one day; while a track-info dialog or fetch is
            // active the maximum age passed is 0 instead.
            long maxAge = expiredAllowed ? 86400000L : 0L;
            loadPlaylistService(maxAge);
         }
         else {
            Playlist.Builder builder = new Playlist.Builder(this);
            // The same path, kind and class-name id are set in expandPlaylist, so playlists built
            // either way carry one id; the shuffle and repeat modes come from preferences.
            builder.path = "Audio459374/playlist_886839_739462_459374";
            Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio459374_track_files, R.array.Audio459374_track_titles, R.array.Audio459374_track_descriptions, R.array.Audio459374_track_types);
            tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            tracksBuilder.playlistId = this.getClass().getName();
            playlist = tracksBuilder.build();
            // Update adapter
            refreshAdapter();
         }
      }
      else {
         if (savedInstanceState == null) {
            // The chained assignment gives both flags the isExpandable result; after recreation
            // the saved flags restored above are kept instead.
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio459374_track_types, R.array.Audio459374_track_files);
         }
         if (Audio459374_PlaylistManager.isExpanding(this)) {
            showRefreshSpinner();
         }
      }

      // Set this so that the hardware volume controls affect music
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Remember the current display rotation
      WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
      // getDefaultDisplay can return null here, so the rotation stays -1 in that case.
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // Set initial colors
      applyThemeColors(0xFFFFFFFF);
   }

   @Override
   public void onDelayedAdLoad() {
      // Reloads the content ad into the same layout as onCreate when the base class signals a
      // delayed load.
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
   }

   @Override
   protected void onPause() {
      // Stores the list scroll position, player state and current track in the activity's
      // preferences before the activity can be stopped or killed.
      super.onPause();
      savePlaybackState();
      // Ensure that the flag is cleared
      retainingInstance = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onDestroy() {
      // Cancels the metadata task so its results are not delivered to this destroyed activity; the
      // service connection itself was already released in onStop.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only an expandable playlist can change while stopped: an EXPANDED status triggers a new
      // expansion, and a SAVED status reloads the stored copy with a one-day maximum age.
      if (playlistExpandable) {
         AdHelper.reset();
         // See if the playlist has changed while we were stopped
         final PlaylistStatus status = Audio459374_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistService(86400000L);
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Set flag to indicate an impending configuration change
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // pendingItem is written only when non-null, so onCreate can tell from the key's presence
      // whether a fetch was running; the scroll offset is written only while the dialog is open
      // and otherwise defaults to 0 on restore.
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadUrl);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshSpinPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onTrackSelected(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored so playTrack only
      // receives real row indexes.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int index) {
      // Entries encode the action in the group id and the track index in the item id;
      // onContextItemSelected decodes both. Nothing is added for a missing playlist or invalid
      // index, track info needs a non-null item, and the ringtone entry also needs telephony.
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasTelephony()) {
             menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
             menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
             menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
             menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         final int id = view.getId();
         // Hands this whole playlist to the service and starts it at the playlist's current index
         // (0 when there is no playlist), with player type 0. Nothing happens until the service
         // has connected.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, Audio459374.this, audioService.getClass());
               int index = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", index);
               intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
               startService(intent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, Audio459374.this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Audio459374.this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // When the service holds this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the rows are redrawn, and nothing
            // starts playing.
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, Audio459374.this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local playlist advances with reason MANUAL and the list is redrawn.
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, Audio459374.this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, confirming each step with a
            // toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
            }
         }
      }
   }

   @Override
   protected void onStart() {
      // Binds both services and registers the three receivers that onStop releases; each receiver
      // is registered only when its field is null, so a start and stop pair stays balanced.
      super.onStart();

      // Get the player type preference
      playerType = PodcastPreferences.getPlayerType(this);

      // The binding flag blocks a second bindService before onServiceConnected runs. Both flags
      // are reset in onStop, which unbinds a pending bind too.
      if (!serviceBound && !serviceBinding) {
         // serviceBinding is set before bindService so a repeated onStart before
         // onServiceConnected does not bind twice; BIND_AUTO_CREATE creates AudioService if it is
         // not running.
         serviceBinding = true;
         Intent intent = new Intent("com.brarodor.acc.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start; its connection opens the cache files and starts
      // a CacheSyncTask.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // Register AudioService receiver
      if (audioServiceReceiver == null) {
         // Audio service broadcasts handled by AudioServiceReceiver: state, now-playing text,
         // position, track change and error.
         IntentFilter filter = new IntentFilter("com.brarodor.acc.broadcast.STATE_CHANGED");
         filter.addAction("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.brarodor.acc.broadcast.POSITION_CHANGED");
         filter.addAction("com.brarodor.acc.broadcast.TRACK_CHANGED");
         filter.addAction("com.brarodor.acc.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      // Register set ringtone service receiver
      if (ringtoneReceiver == null) {
         // Result broadcasts from SetRingtoneService for a track set as a sound or a failure.
         IntentFilter filter = new IntentFilter("com.brarodor.acc.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.brarodor.acc.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      // Register Playlist manager service receiver
      if (playlistReceiver == null) {
         // Playlist manager results: loaded, not loaded, saved, expanded and error.
         IntentFilter filter = new IntentFilter("com.brarodor.acc.Audio459374.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.brarodor.acc.Audio459374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.brarodor.acc.Audio459374.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.brarodor.acc.Audio459374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.brarodor.acc.Audio459374.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Set ui state
      updatePlayerUi();
   }

   // soundType is the context menu group: 1 ringtone, 2 notification, 3 alarm
   private void requestRingtonePermissionAndSet(int soundType, int index) {
      // The sound type and index are stored first because the storage permission may be answered
      // later in onRequestPermissionsResult or through the rationale dialog.
      pendingPermissionType = soundType;
      pendingItemIndex = index;
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         // With a rationale to show, the confirm dialog asks first; its OK requests the permission
         // using pendingPermissionType as the request code, and Cancel or dismissal drops the
         // request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Audio459374.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                     }
                     default: {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingItemIndex = -1;
               }
            });
         } else {
            // The sound type doubles as the request code so onRequestPermissionsResult can tell
            // which sound to set.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
         }
      } else {
         // Permission already held: the group maps straight to its RingtoneManager type, for
         // example 2 becomes TYPE_NOTIFICATION, and the pending fields are cleared at once.
         switch (soundType) {
            case 1: {
               setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         pendingPermissionType = -1;
         pendingItemIndex = -1;
      }
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Saves the playlist unless the manager is already saving or expanding it.
      if (playlistExpandable && !Audio459374_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // A bind still in progress is unbound too, which is why serviceBinding counts here.
      if (serviceBound || serviceBinding) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }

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

      // Dropping the cached title view and seek bar makes updatePlayerUi find them again and, with
      // no title view, refresh the title from the service on the next start. Hiding the spinner
      // also clears any pending spin.
      trackTitleView = null;
      seekBar = null;
      hideRefreshSpinner();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Show the share menu item as an action
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Save the refresh menu item, so we can hide or show it appropriately
      if (refreshNeeded) {
         // The refresh item is kept only when refreshNeeded is true, and a spinner asked for
         // before the menu existed is applied now.
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshSpinPending) {
            showRefreshSpinner();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the submenu entry that matches the stored shuffle mode.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int id;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               id = R.id.shuffle_mode_off;
            } else {
               id = R.id.shuffle_mode_on;
            }
            MenuItem item = shuffleMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            // Checks the submenu entry for the stored repeat mode; an unknown mode checks the off
            // entry.
            Playlist.RepeatMode mode = getRepeatMode();
            int id;
            switch (mode) {
               case OFF: {
                  id = R.id.repeat_mode_off;
                  break;
               }
               case ONE_TRACK: {
                  id = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  id = R.id.repeat_mode_all;
                  break;
               }
               default: {
                  id = R.id.repeat_mode_off;
                  break;
               }
            }
            MenuItem item = repeatMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      boolean handled = true;
      // handled starts true. Shuffle items set the mode but leave handled false, so the item is
      // still passed to super; repeat items need a playlist and are otherwise passed on too;
      // unmatched items go to super, whose result is returned.
      Intent intent;
      switch (item.getItemId()) {
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               handled = false;
            }
            break;
         }
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.stop: {
            if (audioService != null) {
               intent = new Intent(audioService.getStopAction(), null, Audio459374.this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         case R.id.share: {
            // Share text order: the service's now-playing text when the service has a track,
            // followed by the current item's URI when shareable; otherwise text built from this
            // playlist's current item; otherwise the app-name fallback. Example: title "Song A"
            // with a shareable item gives the listening_to text for "Song A", a space, then the
            // URI.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isShareableUrl()) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem audioItem = playlist.getCurrentItem();
               nowPlayingText = buildNowPlayingText(audioItem);
            }
            // Reached when the service title is empty or equals no_track and the item is not
            // shareable, or when nothing is current at all.
            if (nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Audio459374.this, appNameId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            break;
         }
         case R.id.refresh: {
            // Save info to get back to this position when list is re-expanded
            savePlaybackState();

            // Expand the playlist
            expandPlaylist();

            // Refresh first stores the scroll position and current track, then asks the manager to
            // rebuild the playlist from resources and shows the spinner.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         default: {
            handled = false;
            break;
         }
      }

      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }
      else {
         return true;
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      // The item id carries the track index and the group id carries the action, as set in
      // onCreateTrackContextMenu.
      if (index != -1) {
         // Every group that ends with break reaches the return true after the switch, so any item
         // id other than -1 in a listed group is reported as consumed even when nothing was done;
         // only the default group and id -1 go to super.
         switch (item.getGroupId()) {
            case 1: { // Ringtone
               // Sound groups 1 to 3 check the write-settings grant first (API 23 and up): without
               // it the system settings screen is requested, with it the storage-permission step
               // follows, then SetRingtoneService.
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     requestRingtonePermissionAndSet(1, index);
                  } else {
                     requestWriteSettingsPermission(1, index);
                  }
                  return true;
               }
               break;
            }
            case 2: { // Notification sound
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     requestRingtonePermissionAndSet(2, index);
                  } else {
                     requestWriteSettingsPermission(2, index);
                  }
                  return true;
               }
               break;
            }
            case 3: { // Alarm sound
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     requestRingtonePermissionAndSet(3, index);
                  } else {
                     requestWriteSettingsPermission(3, index);
                  }
                  return true;
               }
               break;
            }
            case 4: { // Share
               if (shareEnabled) {
                  Intent intent = null;
                  // Builds share text for the chosen row, falling back to the app-name text when
                  // it is empty, and shows a toast when the item or playlist is missing.
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                           nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Audio459374.this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                     return true;
                  }
               }
               break;
            }
            case 6: { // Track info
               // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
               // fetch and showTrackInfo replaces it with the info dialog.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     audioItem.type.isLiveStream();
                     pendingItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            }
            case 11: { // Download and play
               // Only downloadable items that are not live streams can be downloaded.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  // Only handle non-live streams
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     // Each PendingIntent gets its own request code from IdGenerator, so a new
                     // download-and-play request does not match and replace an earlier one with an
                     // equal intent.
                     final int requestCode = IdGenerator.nextId();
                     // Build a pending event from playing the episode
                     Playlist playlist = this.playlist;
                     // The play intent tells AudioService which track of which playlist to start,
                     // the manager's action prefix, and the title when non-empty.
                     String title = audioItem.title;
                     Intent playIntent = new Intent("com.brarodor.acc.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", index);
                     playIntent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
                     if (playlist != null) {
                        playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_ID", playlist.id);
                     }
                     playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio459374_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.brarodor.acc.extra.TITLE", title);
                     }
                     // Add an intent that AudioService can use to tell the PlaylistManager to load the
                     // updated playlist.
                     Intent loadPlaylistIntent = Audio459374_PlaylistManager.createLoadIntent(this, "Audio459374_playlist.json");
                     // Wraps the manager's load intent for the stored playlist file so
                     // AudioService can ask the manager to reload the playlist.
                     playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                     PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     // The bound cache service downloads directly; without it, AudioCacheService
                     // is started with a DOWNLOAD intent carrying the URI, autoplay true and the
                     // play PendingIntent.
                     if (pendingIntent != null) {
                        if (audioCacheService != null) {
                           audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.brarodor.acc.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("com.brarodor.acc.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.brarodor.acc.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                     }
                     // Shown when getService returns no PendingIntent.
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
               break;
            }
            case 12: { // Download
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     // Queues through the bound cache service, or otherwise starts
                     // AudioCacheService with autoplay false.
                     if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                        return true;
                     }
                     Intent intent = new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.brarodor.acc.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.brarodor.acc.extra.AUTOPLAY", false);
                     startService(intent);
                     return true;
                  }
               }
               break;
            }
            case 13: { // Cancel download
               // Cancelling needs the bound cache service; there is no intent fallback here.
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                     return true;
                  }
               }
               break;
            }
            case 14:
            case 15: { // Play
               playTrack(index);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               return true;
            }
            case 16: { // Pause
               // Pause acts only when this playlist is the one in the service and the row is its
               // current track; autoResume is turned off and the start position reset before the
               // pause action is sent.
               if (audioService != null && playlist != null) {
                  // Are we looking at the playlist that is currently playing,
                  // and can the specified track be played?
                  boolean canAct = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (canAct) {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, Audio459374.this, audioService.getClass());
                     startService(intent);
                     return true;
                  }
               }
               break;
            }
            case 17: { // Stop
               // Stop follows the same rule as pause: only the current track of the playlist the
               // service holds.
               if (audioService != null && playlist != null) {
                  // Are we looking at the playlist that is currently playing,
                  // and can the specified track be played?
                  boolean canAct = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (canAct) {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, Audio459374.this, audioService.getClass());
                     startService(intent);
                     return true;
                  }
               }
               break;
            }
            case 18: { // Restart from the beginning
               boolean canAct;
               // For the current playing track, the player seeks to 0 and the cached progress is
               // reset; for any other row only the cached progress is reset, which needs the bound
               // cache service. The rows are redrawn when something changed.
               if (audioService != null && playlist != null) {
                  // Are we looking at the playlist that is currently playing,
                  // and can the specified track be played?
                  canAct = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
               } else {
                  break;
               }
               boolean needResetCacheStatus = false;
               if (canAct) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     String url = playlist.getItemUri(index);
                     audioCacheService.setItemProgress(url, 0);
                  }
                  needResetCacheStatus = true;
               } else if (audioCacheService != null) {
                  String url = playlist.getItemUri(index);
                  audioCacheService.setItemProgress(url, 0);
                  needResetCacheStatus = true;
               }
               if (needResetCacheStatus) {
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
               break;
            }
            case 19: { // Delete from the cache
               // Deletes through the bound cache service, or starts AudioCacheService with a
               // DELETE intent for the item's URI.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                     } else {
                        Intent intent = new Intent("com.brarodor.acc.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brarodor.acc.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                     return true;
                  }
               }
               break;
            }
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   private boolean isNewUrl(String url) {
      // A null URL is never new; otherwise the URL only has to differ from lastBadUrl. Example:
      // lastBadUrl "s1" and item URL "s1" give false.
      return url != null && !url.equals(lastBadUrl);
   }

   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      // The pending fields are cleared at once, and the dialog work is posted through the
      // main-thread handler. The posted step removes the progress dialog, stores the text, resets
      // the scroll, marks the dialog open and shows dialog 2, whose onPrepareDialog copies the
      // text into the view.
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // Dismiss progress dialog
               removeDialog(3);
               setTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewUrl(item.uri);
            }
         });
      }
   }

   private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
      String shoutcastText;
      // Real metadata adds the stream title after a blank line and builds the shoutcast block of
      // status, listeners, peak, maximum and bitrate lines; null or empty metadata leaves only the
      // item title. Example: item "Station" with stream title "Now" gives "Station", two line
      // separators, "Now".
      if (metadata != null && metadata != TrackMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if (metadata.getStreamTitle().length() > 0) {
            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
         } else {
            trackInfoTitle = item.title;
         }
         StringBuilder sb = new StringBuilder();
         String onlineStatus;
         // A non-zero streamStatus counts as online.
         if (metadata.streamStatus != 0) {
            onlineStatus = getString(R.string.metadata_status_online);
         } else {
            onlineStatus = getString(R.string.metadata_status_offline);
         }
         sb.append(onlineStatus).append(lineSeparator)
           .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
           .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
           .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
           .append(getString(R.string.metadata_bitrate, metadata.bitrate));
         shoutcastText = sb.toString();
      } else {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      // Artist, album and year are always emptied, so onPrepareDialog hides those sections; the
      // description comes from the item.
      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   private boolean isPlayingThisPlaylist() {
      // True only when a service is connected, a playlist is loaded and the service's playlist is
      // the same playlist as this one, whether or not anything is playing.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void setTrackTitle(String title) {
      // statusText is recorded before the view lookup so the text is saved even when the title
      // view is not yet present.
      statusText = title;
      // Find the title view if necessary
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Returns "audio_event": "Audio" lowercased is "audio", followed by "_event".
    */
   private static String getAnalyticsEventName() {
      // Add some context to the event name
      return "Audio".toLowerCase() + "_event";
   }

   private void setCurrentTimeText(String text) {
      // Find the current time view if necessary
      if (currentTimeView == null) {
         // Found once and cached; the blinker and stopTimeBlink rely on this cached view.
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      // Find the total time view if necessary
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Exactly one of play and pause is visible: pause only when playing and the service holds
      // this playlist. Example: another playlist playing still shows the play button here.
      boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlayingThisPlaylist) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlayingThisPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private boolean canWriteSettings() {
      // Writing system settings needs a runtime grant from API 23 on; below that there is no such
      // check and true is returned.
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(Audio459374.this);
      }
      return true;
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
      // none, which blocks the ringtone entry and action.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void requestWriteSettingsPermission(int soundType, int index) {
      // Records the pending sound and index, then on OK opens the system write-settings screen for
      // this package with request code 50, which onActivityResult picks up; Cancel or dismissal
      // drops the request.
      pendingPermissionType = soundType;
      pendingItemIndex = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.brarodor.acc"));
                  startActivityForResult(intent, 50);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE: {
                  pendingPermissionType = -1;
                  pendingItemIndex = -1;
                  break;
               }
               default: {
                  pendingPermissionType = -1;
                  pendingItemIndex = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingItemIndex = -1;
         }
      });
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
      // The same listener handles OK and Cancel and tells them apart by the which argument; a
      // dismissal without a button goes to the cancel listener.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
   }

   private void setRingtoneForItem(int index, int soundType) {
      // The checks run in order and each failure shows its own toast: external storage mounted,
      // playlist present, valid index, not a live stream, and telephony when a ringtone is asked
      // for. The service receives the item, the playlist folder and the RingtoneManager type.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         Playlist playlist = this.playlist;
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if (item != null) {
               if (!item.type.isLiveStream()) {
                  if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                     return;
                  }
                  Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneServiceIntent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_ITEM", item);
                  setRingtoneServiceIntent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setRingtoneServiceIntent.putExtra("com.brarodor.acc.SetRingtoneService.RINGTONE_TYPE", soundType);
                  startService(setRingtoneServiceIntent);
               }
               else {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   private String getSoundTypeLabel(int soundType) {
      int labelId;
      // Only the three RingtoneManager types have labels; any other value throws, and the callers
      // here pass only these three.
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE: {
            labelId = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            labelId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            labelId = R.string.alarm_sound;
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + soundType);
         }
      }
      return getString(labelId);
   }

   private void applyThemeColors(int accentColor) {
      // A white accent means use the toolbar theme's text color as the selected color; if the
      // theme attribute does not resolve, the previous selectedColor is kept. unselectedColor is
      // then the theme's secondary text color derived from it, or the selected color itself
      // without a theme.
      if (accentColor == 0xFFFFFFFF) {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            int primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            selectedColor = primaryColor;
         }
      } else {
         selectedColor = accentColor;
      }
      unselectedColor = selectedColor;
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         unselectedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), selectedColor);
      }

      // Play button
      ImageView playView = (ImageView)findViewById(R.id.play);
      // Play, pause, previous, next, title and both times take the selected color; shuffle and
      // repeat start with the unselected color until their indicators are updated.
      if (playView != null) {
         playView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      }
      // Pause button
      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      }
      // Track title and time
      TextView trackView = (TextView)findViewById(R.id.track_title);
      if (trackView != null) {
         trackView.setTextColor(selectedColor);
      }
      TextView timeView = (TextView)findViewById(R.id.time_current);
      if (timeView != null) {
         timeView.setTextColor(selectedColor);
      }
      ImageView prevView = (ImageView)findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView)findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalView = (TextView)findViewById(R.id.time_total);
      if (totalView != null) {
         totalView.setTextColor(selectedColor);
      }
   }

   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      // The stored REPEAT_MODE name wins, defaulting to OFF when none is stored; the playlist, the
      // service and finally OFF are used only when no mode was read.
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      // Mirrors getRepeatMode: the stored PLAYLIST_MODE name wins, defaulting to SEQUENTIAL.
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmMessage) {
      // Applies the mode to the service and the local playlist, updates the indicator and stores
      // the name with a synchronous commit; a toast appears only for a non-empty message, so menu
      // choices, which pass null, stay silent.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (confirmMessage != null && confirmMessage.length() > 0) {
         showToast(confirmMessage);
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmMessage) {
      // The local playlist is reshuffled when shuffle is turned on.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist audioServicePlaylist = null;
      if (audioService != null) {
         audioServicePlaylist = audioService.getPlaylist();
      }
      // The service's playlist is reshuffled only when its order differs from the local one. When
      // both are the same object, as after onServiceConnected, the local shuffle above already
      // changed it, the orders match, and it is not shuffled twice.
      if (audioServicePlaylist != null) {
         audioServicePlaylist.shuffleMode = shuffleMode;
         boolean contentChanged = false;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist != null) {
               contentChanged = !audioServicePlaylist.hasSameOrder(playlist);
            }
            else {
               contentChanged = true;
            }
         }
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && contentChanged) {
            audioServicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (confirmMessage != null && confirmMessage.length() > 0) {
         showToast(confirmMessage);
      }
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
      // SHUFFLE only changes the tint to the selected color; every other mode resets the icon and
      // uses the unselected color.
      if (shuffleView != null) {
         switch (shuffleMode) {
            case SEQUENTIAL: {
               shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE: {
               shuffleView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      // ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the selected
      // color, OFF and any other value with the unselected color.
      if (repeatView != null) {
         switch (repeatMode) {
            case OFF: {
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK: {
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS: {
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   private void updateModeIndicators() {
      // Reads both modes from preferences and redraws both indicators.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   private void refreshAdapter() {
      // The first call creates the adapter with this activity in all three listener roles and the
      // row layout; later calls only swap the playlist. The list then scrolls to the row index
      // saved by savePlaybackState.
      if (recycler == null) {
         return;
      }
      if (recycler.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(Audio459374.this, Audio459374.this, Audio459374.this, playlist, R.layout.audio_list_row_audio459374);
         recycler.setAdapter(adapter);
      }
      else {
         // Update the playlist on the adapter
         PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      // Auto play needs both a playlist and a connected service; otherwise the request stays for
      // onServiceConnected.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            // Parsed as isStopped() || (isPaused() && !sameAsCurrent): a stopped service or one
            // paused on another playlist starts the track, while one paused on this playlist is
            // left alone. autoPlayTrack is reset either way.
            if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrent) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (autoPlayPending) {
            boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrent) {
               playTrack(0);
            }
         }
         else {
            return;
         }
         autoPlayPending = false;
      }
   }

   private Toast toast() {
      // Created lazily with empty text; showToast sets the message each time.
      if (toast == null) {
         toast = Toast.makeText(Audio459374.this, "", Toast.LENGTH_SHORT);
      }
      return toast;
   }

   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         Toast toast = toast();
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private SharedPreferences getPrefs() {
      // Holds the shuffle and repeat names in a named preferences file, separate from the
      // activity-private preferences used for the list position.
      return getSharedPreferences("com.brarodor.acc.AudioActivity", MODE_PRIVATE);
   }

   private void loadPlaylistService(long maxAgeMillis) {
      // Asks the manager to load the stored playlist file, accepting a copy no older than
      // maxAgeMillis; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
      // PlaylistManagerReceiver.
      Intent intent = new Intent("com.brarodor.acc.Audio459374.PlaylistManager.action.LOAD", null, this, Audio459374_PlaylistManager.class);
      intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459374_playlist.json");
      intent.putExtra("com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   private void expandPlaylist() {
      // Publishes a fresh playlist shell with the same path, id and modes through the manager's
      // static setter, then sends the resource array ids and asks for a save after expanding. The
      // spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
      Intent intent = new Intent("com.brarodor.acc.Audio459374.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459374_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.path = "Audio459374/playlist_886839_739462_459374";
      builder.kind = Playlist.PlaylistKind.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.playlistId = getClass().getName();
      Audio459374_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459374_track_files);
      intent.putExtra("com.brarodor.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459374_track_titles);
      intent.putExtra("com.brarodor.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459374_track_descriptions);
      intent.putExtra("com.brarodor.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459374_track_types);
      intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459374_playlist.json");
      intent.putExtra("com.brarodor.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshSpinner();
   }

   /**
    * refreshSpinPending records a spin that was asked for before the refresh menu item existed. It is
    * cleared once the spin is applied, and onCreateOptionsMenu applies it on creation.
    */
   private void showRefreshSpinner() {
      // With the item present the spinner is applied now and nothing stays pending; without it the
      // request is kept for onCreateOptionsMenu.
      boolean spinPending = true;
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
         spinPending = false;
      }
      refreshSpinPending = spinPending;
   }

   private void hideRefreshSpinner() {
      if (refreshItem != null) {
         // Clearing the action view restores the normal refresh icon; any pending spin is dropped
         // as well.
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
      }
      refreshSpinPending = false;
   }

   private void savePlaybackState() {
      if (layoutManager != null) {
         // Get the index of the first element currently visible on the screen
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION (-1), for example with an empty list, is stored as 0, so refreshAdapter
         // always scrolls to a real index.
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               // The player state and current track are stored only when a playlist exists; the
               // list index is stored in any case.
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private String buildNowPlayingText(AudioItem item) {
      String filename = null;
      String name = null;
      String album = null;
      String artist = null;
      String date = null;
      if (item != null) {
         // A titled item gives the title plus an optional parenthesis of album, artist and year in
         // that order, comma-separated, then the URI when shareable. Example: title "Song", no
         // album, artist "Band", year "1999" gives "Song (Band, 1999)". An untitled item gives its
         // plain URI. The result is wrapped in the listening_to string.
         if (item.title != null && item.title.length() > 0) {
            name = item.title;
            album = item.album;
            artist = item.artist;
            date = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = date != null && date.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
               name += " (";
               if (hasAlbum) {
                  name += album;
                  if (hasArtist) {
                     name += ", " + artist;
                  }
                  if (hasYear) {
                     name += ", " + date;
                  }
               } else {
                  if (hasArtist) {
                     name += artist;
                     if (hasYear) {
                        name += ", " + date;
                     }
                  }
                  else if (hasYear) {
                     name += date;
                  }
               }
               name += ")";
            }
            if (item.isShareableUrl()) {
               if (name.length() > 0) {
                  name += " ";
               }
               name += item.uri;
            }
         } else if (item.uri != null && item.uri.length() > 0) {
            filename = item.uri;
         }
      }
      String value;
      if (filename != null && filename.length() > 0) {
         value = filename;
      }
      else if (name != null && name.length() > 0) {
         value = name;
      } else {
         value = "";
      }
      return getString(R.string.listening_to, value);
   }

   private void playTrack(int index) {
      // Update the current track in the playlist
      if (playlist != null) {
         // The local current index moves even when playback cannot start; the item is looked up
         // through the adapter, and nothing is sent to the service unless both item and service
         // exist.
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
      AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
      if (audioItem != null && audioService != null) {
         // Configure the player
         audioService.setPlaylist(playlist);
         // The start position is reset and auto-resume turned off so the track starts from the
         // beginning.
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, Audio459374.this, audioService.getClass());
         intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the cached title view makes updatePlayerUi take the title from the service.
         trackTitleView = null;
         // Without an active bind the play intent also rebinds, and onServiceConnected refreshes
         // the UI once the service connects.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlayerUi();
      }
   }

   private void updatePlayerUi() {
      // Find the seek bar
      seekBar = (SeekBar)Audio459374.this.findViewById(R.id.seekbar);
      // The seek bar is looked up again on every call because onStop drops it.
      if (seekBar != null) {
         boolean isPlayingThisPlaylist = audioService != null && isPlayingThisPlaylist();
         if (isPlayingThisPlaylist) {
            seekBar.setEnabled(true);
            // Configure the player state
            if (audioService.hasTrack()) {
               // The seek bar's range is the track duration, so positions and progress share one
               // unit.
               seekBar.setMax(audioService.getDuration());
               // See if we need to update the title
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  // The title is replaced with the service's text only when there is no title
                  // view, no status text, or the no_track placeholder, so an error or other
                  // message already shown is kept.
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTimeText(TimeFormat.format(duration));
               }
               else {
                  setTotalTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // Starts the once-a-second progress updater while playing.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            // Add seek bar listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               // User drags seek the player only while the service still holds this playlist,
               // which is checked again since it can change after the listener is set; the time
               // text follows the thumb either way.
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     // Only set the player position if we are
                     // playing the selected track
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormat.format(progress));
                  }
               }
               public void onStartTrackingTouch(SeekBar seekBar) { }
               public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            // Disable and reset ui elements
            seekBar.setEnabled(false);
            // Nothing of this playlist is playing: the controls are disabled and reset, the title
            // shows no_track, blinking stops and the rows are redrawn.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private void resetProgress() {
      // Find the seek bar if we don't already have it
      if (seekBar == null) {
         // Found here too because the stopped state can arrive after onStop has dropped the seek
         // bar.
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   private void savePlaylist() {
      // The playlist is handed over through the manager's static setter before the SAVE action
      // starts, so the service saves this playlist.
      Intent intent = new Intent("com.brarodor.acc.Audio459374.PlaylistManager.action.SAVE", null, this, Audio459374_PlaylistManager.class);
      intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459374_playlist.json");
      Audio459374_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void startTimeBlink() {
      // Starts the blinking of the current time used while paused.
      if (timeBlinker != null) {
         timeBlinker.start();
      }
   }

   private void stopTimeBlink() {
      // Stops the blinker and forces the time visible again, so a stop in the hidden phase does
      // not leave the time invisible; without a time view there is nothing to restore.
      if (timeBlinker != null && currentTimeView != null) {
         timeBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // Keeps the audio service's playlist and current track in step with a newly loaded playlist
   private void synchronizePlaylist(Playlist newPlaylist) {
      // When the service has some other instance of the same playlist, the current track index is
      // carried over: the service's index is kept if it still points at the service's current
      // item, otherwise the item is searched in the new playlist by identity and then by URI. The
      // new playlist also takes the service's player state. If the service holds a different
      // playlist, nothing is changed.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.validate();
            if (!servicePlaylist.isIdenticalTo(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // Example: the service index is 3 but its current item now sits at 5 in the new
               // list; indexOf finds 5, which becomes current.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playerState = audioService.getState();
         }
         // Reached when the service holds no playlist or the same one; the new playlist replaces
         // it and playback will start from position 0.
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   // This service connection provides a bridge between the service and the activity
   private ServiceConnection playerConnection = new ServiceConnection() {
      // Takes the service from the binder wrapper's reference, marks the bind done and refreshes
      // the controls, starting the blink if this playlist is paused.
      @Override
      public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         // Get the service from the ServiceBinder wrapper
         audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
         serviceBound = true;
         updatePlayerUi();
         if (audioService != null && isPlayingThisPlaylist()) {
            AudioService.State playbackState = audioService.getState();
            if (playbackState == AudioService.State.Paused) {
               // Start the time blinking
               startTimeBlink();
            }
         }
         // An empty service gets this playlist; a service already holding the same playlist keeps
         // its instance, which this activity and the adapter adopt so both work on one object.
         // After that, any auto play request is consumed.
         if (playlist != null && audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               // Reset to start of track
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            else if (playlist.isSamePlaylist(audioServicePlaylist)) {
               playlist = audioServicePlaylist;
               // Reset to start of track
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(audioServicePlaylist);
               }
            }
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
         updateModeIndicators();
      }

      // Only the bound flag is cleared; the audioService reference stays until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   /**
    * On connect, opens the cache and loads this playlist's cache file, then starts a new
    * CacheSyncTask on the loaded data; on disconnect, only the flags are cleared.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
         cacheServiceBound = true;
         audioCacheService.openCache("audio_cache.dat");
         audioCacheService.loadCache("Audio459374_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio459374.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         cacheObserver = null;
      }
   };

   /**
    * Reconciles the cache records of each playlist item with the files on disk in the background
    * and, when a service is connected, with the current item's playback status. It returns a
    * Boolean telling whether anything changed, and onPostExecute redraws the list only then.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio459374 activity;

      @Override
      protected final Object doInBackground(Object[] args) {
         boolean cacheUpdated = false;
         // With no playlist or no cache service there is nothing to check and false is returned.
         if (activity.playlist == null || activity.audioCacheService == null) {
            return new Boolean(cacheUpdated);
         }
         // Get current values
         boolean isCacheEnabled = CacheSettings.isCacheEnabled();
         // Both settings are read once so the whole pass uses the same values.
         boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
         // Get the current audio service item
         AudioService audioSvc = activity.audioService;
         // With a service, the current item is its item only when it plays this playlist;
         // otherwise comparisons are made against AudioItem.empty().
         if (audioSvc != null) {
            boolean sameAsCurrent = activity.playlist.isSamePlaylist(audioSvc.getPlaylist());
            AudioItem current = sameAsCurrent ? audioSvc.getCurrentItem() : AudioItem.empty();
            // Configure the cache state
            int listSize = activity.playlist.size();
            // The loop stops early once the task is cancelled, which onStop does.
            for (int index = 0; index < listSize && !isCancelled(); index++) {
               AudioItem item = activity.playlist.getItem(index);
               if (item != null) {
                  String url = item.uri;
                  boolean isCurrent = item.isSameAs(current);
                  // If the item exists in the database, make sure that its properties are up to date
                  if (activity.audioCacheService.isItemDownloaded(url)) {
                     // A record marked cached whose file is missing, whose name is empty, or whose
                     // cache is disabled loses the cached flag.
                     final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                     if (cacheItem.cached) {
                        // If the item is marked as being cached, make sure it really is
                        boolean fileExists = isCacheEnabled && activity.audioCacheService != null
                         && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                         && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                        if (!fileExists) {
                           activity.audioCacheService.setItemFlag(url, false);
                           cacheUpdated = true;
                        }
                     }
                     else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                        // If the item is marked as downloaded, make sure that it really is
                        boolean fileExists =  isCacheEnabled && activity.audioCacheService != null
                         && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                         && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                        // A DOWNLOADED record whose file exists becomes flagged as cached; one
                        // without a file goes back to NONE. Either way the list needs a redraw.
                        if (fileExists) {
                           activity.audioCacheService.setItemFlag(url, true);
                        } else {
                           activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                        }
                        cacheUpdated = true;
                     }
                     CacheItem.Status itemStatus = cacheItem.status;
                     // With auto-download on, a QUEUED item is queued again when it is
                     // downloadable and not a live stream; a PLAYING or STREAMING status on any
                     // item that is not the current one is reset to STOPPED.
                     if (isAutoDownloadEnabled && itemStatus == CacheItem.Status.QUEUED) {
                        // Make sure the item is in the download queue
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                           activity.audioCacheService.queueDownload(item.uri);
                        }
                     }
                     // Make sure we don't think that other items are playing or streaming
                     else if (itemStatus == CacheItem.Status.PLAYING
                      || itemStatus == CacheItem.Status.STREAMING) {
                        if (!sameAsCurrent || !isCurrent) {
                           activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                           cacheUpdated = true;
                        }
                     }
                  }
                  // The current item's status follows the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused; a stopped service leaves it unchanged.
                  if (sameAsCurrent && isCurrent) {
                     AudioCacheService cacheService;
                     CacheItem.Status status;
                     if (audioSvc.isPlaying()) {
                        // The current item is playing or streaming
                        if (audioSvc.isStreaming()) {
                           cacheService = activity.audioCacheService;
                           status = CacheItem.Status.STREAMING;
                        } else {
                           cacheService = activity.audioCacheService;
                           status = CacheItem.Status.PLAYING;
                        }
                        cacheService.setItemStatus(url, status);
                        cacheUpdated = true;
                     }
                     else if (audioSvc.isPaused()) {
                        // The current item is paused
                        cacheService = activity.audioCacheService;
                        status = CacheItem.Status.PAUSED;
                        cacheService.setItemStatus(url, status);
                        cacheUpdated = true;
                     }
                  }
               }
            }
         }
         else {
            // Configure the cache state
            int listSize = activity.playlist.size();
            // Without a service only the file checks run; playback statuses are left as they are.
            for (int index = 0; index < listSize && !isCancelled(); index++) {
               AudioItem item = activity.playlist.getItem(index);
               if (item != null) {
                  String url = item.uri;
                  // If the item exists in the database, make sure that its properties are up to date
                  if (activity.audioCacheService.isItemDownloaded(url)) {
                     final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                     if (cacheItem.cached) {
                        // If the item is marked as being cached, make sure it really is
                        boolean fileExists = isCacheEnabled && activity.audioCacheService != null
                         && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                         && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                        if (!fileExists) {
                           activity.audioCacheService.setItemFlag(url, false);
                           cacheUpdated = true;
                        }
                     }
                     else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                        // If the item is marked as downloaded, make sure that it really is
                        boolean fileExists =  isCacheEnabled && activity.audioCacheService != null
                         && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                         && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                        if (fileExists) {
                           activity.audioCacheService.setItemFlag(url, true);
                        } else {
                           activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                        }
                        cacheUpdated = true;
                     }
                  }
               }
            }
         }

         return new Boolean(cacheUpdated);
      }

      @Override
      protected final void onPostExecute(Object result) {
         // No redraw after cancellation or when nothing changed.
         boolean cacheUpdated = ((Boolean)result).booleanValue();
         if (!isCancelled() && cacheUpdated) {
            if (activity.recycler != null) {
               // Make sure all views are redrawn
               RecyclerView.Adapter adapter = activity.recycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }

   // This handler will receive broadcasts from the audio service
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Broadcasts are ignored unless the service holds this playlist, so another playlist playing
       * does not disturb these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         // Get the intent's action
         String action = intent.getAction();
         boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
         if (!isPlayingThisPlaylist) {
            // We're not playing this playlist, so no need to process the intent further
            return;
         }
         // Dispatch the broadcast
         if ("com.brarodor.acc.broadcast.STATE_CHANGED".equals(action)) {
            // The state arrives by name in an extra. Preparing shows the new title with the pause
            // button and zeroed progress; Playing refreshes the whole UI, restarting the progress
            // updater; Paused shows play and blinks the time; Stopped resets progress and blanks
            // the title unless it already shows no_track. The rows are redrawn after each state.
            AudioService.State state;
            String extra = intent.getStringExtra("com.brarodor.acc.extra.STATE");
            intent.getIntExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
            state = AudioService.State.valueOf(extra);
            switch (state) {
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  // Clear the current progress
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               case Playing: {
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;
               }
               case Paused: {
                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  break;
               }
               case Stopped: {
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               }
            }
            // Show/hide row buttons
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.brarodor.acc.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // Update the seek bar
               int progress = intent.getIntExtra("com.brarodor.acc.extra.SEEK_POSITION", 0);
               // The position from the service is written to the seek bar and time text without
               // waiting for the once-a-second updater.
               seekBar.setProgress(progress);
               // Update the current time
               setCurrentTimeText(TimeFormat.format(progress));
            }
         }
         else if ("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty text becomes the no_track placeholder; when the service is stopped and the
            // title shows something other than no_track, the title is blanked instead.
            String nowPlayingText = intent.getStringExtra("com.brarodor.acc.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            }
            else {
               if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.brarodor.acc.broadcast.TRACK_CHANGED".equals(action)) {

         }
         else if ("com.brarodor.acc.broadcast.ERROR".equals(action)) {
            // Errors replace the track title; a missing message leaves it unchanged.
            String errorMessage = intent.getStringExtra("com.brarodor.acc.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   // This handler will receive broadcasts from the SetRingtone service
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Get the intent's action
         String action = intent.getAction();
         if ("com.brarodor.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.brarodor.acc.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   // This handler will receive broadcasts from the PlaylistManager service
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Loaded: first notes whether the service holds this playlist or none, before the playlist
       * field is replaced, then adopts the manager's playlist with the stored modes, syncs it with
       * the service, refreshes the list, saves it, points the service at it if it was current and
       * refreshes the controls. Not loaded starts an expansion. Expanded does the same adoption
       * without saving here, since the expand request asked the manager to save, and then stops
       * the spinner.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         // Get the intent's action
         String action = intent.getAction();
         if ("com.brarodor.acc.Audio459374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Save whether the audio service playlist is the same as the current
            boolean isCurrentPlaylist = audioService != null &&
             (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // Save the current options
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Get the new playlist the PlaylistManager has loaded
            Playlist currentPlaylist = Audio459374_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               // Make sure the current options are preserved
               playlist.repeatMode = repeatMode;
               // The manager's playlist keeps the user's stored modes instead of the ones it was
               // built with.
               playlist.shuffleMode = shuffleMode;
               synchronizePlaylist(playlist);
               // Update the ui
               refreshAdapter();
               updateModeIndicators();
               // Save the playlist
               savePlaylist();
               // If this playlist is current, configure the new instance to point
               // to the current playing item.
               if (isCurrentPlaylist) {
                  // isCurrentPlaylist is only true with a connected service, so audioService is
                  // non-null here.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               // Update the player ui
               updatePlayerUi();
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getState() == AudioService.State.Paused) {
                     // Start the time blinking
                     startTimeBlink();
                  }
               }
            }
         }
         else if ("com.brarodor.acc.Audio459374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // We haven't loaded the playlist, so expand the playlist
            expandPlaylist();
         }
         else if ("com.brarodor.acc.Audio459374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Save whether the audio service playlist is the same as the current
            boolean isCurrentPlaylist = audioService != null &&
             (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // Save the current options
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Same steps as the loaded case, for the playlist the manager has just expanded.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Get the new playlist the PlaylistManager has expanded
            Playlist currentPlaylist = Audio459374_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               // Make sure the current options are preserved
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               synchronizePlaylist(playlist);
               // Update the ui
               refreshAdapter();
               updateModeIndicators();
               // If this playlist is current, configure the new instance to point
               // to the current playing item.
               if (isCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // Done, so turn off the spinner
            hideRefreshSpinner();
         }
         else if ("com.brarodor.acc.Audio459374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         }
         else if ("com.brarodor.acc.Audio459374.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status arrives by name; only ERROR_EXPANDING needs action, turning off the
            // spinner started by expandPlaylist.
            String statusName = intent.getStringExtra("com.brarodor.acc.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     // Hide the spinner
                     hideRefreshSpinner();
                     break;
               }
            }
         }
      }
   }
}
