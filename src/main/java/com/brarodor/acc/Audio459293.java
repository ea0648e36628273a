/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it action intents. A
 * static playlist is built from resource arrays at once. An expandable one comes from
 * Audio459293_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into the
 * shared playlist field. onStart binds the player and cache services and registers the receivers,
 * and onStop saves, unbinds and unregisters them. AudioServiceReceiver keeps the seek bar, times
 * and title in step with the service, and CacheSyncTask reconciles cache entries with the files on
 * disk.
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
 * The activity is the click listener for every control button. It is also the item click listener
 * and context menu listener for PlaylistAdapter, which refreshList creates with this activity
 * passed three times.
 */
public class Audio459293 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in the activity's own preferences file, written by savePlaylistState next to listIndex:
     * the playlist's player state name and its current index.
     */
    private static final String _PLAYER_STATE_ = "playerState";
    private static final String _CURRENT_TRACK_ = "currentTrack";
    /**
     * Keys in the shared file from getPrefs. The stored value is an enum constant name, read back
     * with valueOf in getRepeatMode and getShuffleMode.
     */
    private static final String _REPEAT_MODE_ = "REPEAT_MODE";
    private static final String _PLAYLIST_MODE_ = "PLAYLIST_MODE";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. onCreate passes it as the
     * playlist's maximum age on a normal start, and onRestart passes it when the manager reports a
     * saved playlist.
     */
    private static final int _AGE_LIMIT_ = (24 * 60 * 60 * 1000);
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. Each one pairs with the
     * field of the same meaning further down.
     */
    private static final String _TRACK_INFO_ = "GettingTrackInfo";
    private static final String _HTML_ = "LastBad7Html";
    private static final String _SHOW_INFO_ = "ShowingTrackInfo";
    private static final String _TITLE_ = "TrackInfoTitle";
    private static final String _ALBUM_ = "TrackInfoAlbum";
    private static final String _ARTIST_ = "TrackInfoArtist";
    private static final String _YEAR_ = "TrackInfoYear";
    private static final String _SHOUTCAST_ = "TrackInfoShoutcast";
    private static final String _DESCRIPTION_ = "TrackInfoDescription";
    private static final String _SCROLL_Y_ = "TrackInfoScrollY";
    private static final String _ANIMATING_ = "StartProgressWhenActionReady";
    private static final String _REFRESH_ = "NeedRefreshAction";
    private static final String _EXPANDABLE_ = "PlaylistIsExpandable";
    private static final String _STATUS_ = "StatusText";
    /**
     * Launch intent extras read in onCreate: the track index to play once both the service and the
     * playlist are ready, and a notification flag.
     */
    private static final String _AUTO_PLAY_POSITION_ = "AutoPlayTrack";
    private static final String _FROM_NOTIFICATION_ = "fromNotification";
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The progress dialog
     * starts the metadata fetch, and the info dialog shows its result.
     */
    static final int _DIALOG_TRACK_INFO_ = 2;
    static final int _DIALOG_GETTING_TRACK_INFO_ = 3;
    /**
     * Group ids of the track context menu. The group of the chosen item picks the action in
     * onContextItemSelected. Ringtone, notification and alarm (1, 2, 3) also serve as runtime
     * permission request codes.
     */
    private static final int _MENU_ITEM_GROUP_ID_RINGTONE_ = 1;
    private static final int _MENU_ITEM_GROUP_ID_NOTIFICATION_ = 2;
    private static final int _MENU_ITEM_GROUP_ID_ALARM_ = 3;
    private static final int _MENU_ITEM_GROUP_ID_SHARE_ = 4;
    private static final int _MENU_ITEM_GROUP_ID_DETAILS_ = 6;
    private static final int _MENU_ITEM_GROUP_ID_PLAY_ = 11;
    private static final int _MENU_ITEM_GROUP_ID_DOWNLOAD_ = 12;
    private static final int _MENU_ITEM_GROUP_ID_STOP_DOWNLOAD_ = 13;
    private static final int _MENU_ITEM_GROUP_ID_STREAM_ = 14;
    private static final int _MENU_ITEM_GROUP_ID_STREAM_OFFLINE_ = 15;
    private static final int _MENU_ITEM_GROUP_ID_RESUME_ = 16;
    private static final int _MENU_ITEM_GROUP_ID_PAUSE_ = 17;
    private static final int _MENU_ITEM_GROUP_ID_STOP_ = 18;
    private static final int _MENU_ITEM_GROUP_ID_DELETE_ = 19;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Its value,
     * 50, does not collide with the permission codes 1 to 3.
     */
    private static final int _SETTINGS_MODIFIED_REQUEST_CODE_ = 50;
    private static boolean _useDefault_ = true;
    /**
     * Shared by all instances. isParentReachable asks it, with this activity and the string
     * "material", whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker _parentChecker_ = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Tint for the play, pause, previous and next buttons, the title, the times and the active
     * indicators. applyToolbarColors replaces it once the theme or swatch is known.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive indicators. applyToolbarColors derives it from primaryColor through the
     * toolbar theme.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Vibrant swatch color painted behind the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Feature switches for the context menu and the share action. Each one is checked both when
     * the menu is built and when the chosen item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text instead of
     * stacking toasts.
     */
    private Toast toast = null;
    /**
     * The activity's playlist. After onServiceConnected or a manager broadcast it may be the very
     * object held by the service, so index and state changes made on either side are shared.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy. Nearly every control
     * checks it for null before use.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * serviceBound turns true when the connection arrives. bindRequested turns true as soon as
     * bindService is called, so onStart and playTrack do not bind twice while waiting. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private PlaylistLoader loadTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * autoPlayTrack is -1 when no track is requested. The pending flag plays index 0.
     * onServiceConnected or refreshList consumes them, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private AudioCacheService audioCacheService;
    /**
     * Started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private boolean titleBlinkVisible = false;
    /**
     * The last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Resolved lazily in onCreate. -1 means not looked up yet.
     */
    int appNameId = -1;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog renders them,
     * and they survive recreation through instance state. A null or empty value hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved in instance state, so a recreated activity
     * treats the info flow as still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch. The progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl. A live stream whose uri equals this value is shown with empty metadata
     * instead of being fetched. It is saved and restored with instance state.
     */
    volatile String lastBadUrl;
    /**
     * True while the info dialog is open. Its OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * refreshNeeded decides whether the refresh menu item exists. refreshAnimating records a
     * spinner requested before the menu was built. Both survive recreation.
     */
    private boolean refreshNeeded;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist comes from the manager instead of being built from resources. It
     * drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Flashes the current time while paused, by running the runnable built in the constructor
     * repeatedly.
     */
    private Blinker blinker;
    /**
     * Created with the activity, so posted runnables run on the looper of the thread that built
     * it. showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar once a second while playing. Built in the constructor.
     */
    private Runnable progressUpdater;
    private LocalBroadcastManager broadcastManager;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The context menu group id and playlist position saved across the permission steps. -1 means
     * nothing is pending. Every finished or declined step clears both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * All callbacks are built once in the constructor, so bindService and unbindService always get
     * the same ServiceConnection objects, which unbinding requires.
     */
    public Audio459293() {
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The loop needs both a service and a seek bar. onStop nulls seekBar, so a pending
                // run then ends without rescheduling.
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, and the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reschedules itself every 1000 ms only while playing, so a pause or stop
                    // ends the loop until updateControls starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder carries a reference to the service. get() may give null, and the
                // checks below allow for that.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Controls are refreshed first, so they reflect the service before the playlists
                // are reconciled.
                updateControls();

                if (audioService != null) {
                    // A service already paused on this playlist makes the time text blink at once.
                    if (isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist masterPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this activity's playlist,
                    // starting from position 0 with auto-resume off.
                    if (masterPlaylist == null || masterPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // When the service already holds the same playlist, the activity switches
                        // to the service's object so both share index and state. The adapter is
                        // pointed at that object too, so the rows show the service's current
                        // track.
                        if (playlist.isSamePlaylist(masterPlaylist)) {
                            playlist = masterPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(masterPlaylist);
                            }
                        }
                    }
                    // An explicit index from the launch intent wins over the pending flag, which
                    // plays index 0. Both are consumed, so playback starts only once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
                // The indicators read the modes from preferences, not from the service's playlist.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // Opens the cache data file, loads this activity's own cache file, then starts
                // CacheSyncTask to reconcile entries. The task gets a back reference so it can
                // read the playlist and the services.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.openCache("audio_cache.dat");
                audioCacheService.loadCache("Audio459293_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio459293.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                loadTask = null;
            }
        };
        // Blinks the current time while playback is paused.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Each call flips visibility, so Blinker's repeated calls make the time flash.
                // stopBlinking puts it back to visible.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    }

    /**
     * Re-syncs the player controls with the service. The seek bar is looked up on every call
     * because onStop clears it. With no service, or a service playing another playlist, everything
     * resets to an idle state. Otherwise the range, position, times and title follow the service,
     * and the one-second progress loop starts if it is playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so its rows rebind against the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The max is the service's duration, in the same units as getCurrentPosition
                    // and seekTo, so a progress value maps straight onto a seek position.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, or the status is null or no_track, so an error shown by a
                    // receiver survives. playTrack clears trackTitleView to force the replacement.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    String display = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        display = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(display);
                    // A duration of -1 shows 0:00 as the total.
                    final int duration = audioService.getDuration();
                    display = "0:00";
                    if (duration != -1) {
                        display = TimeFormat.format(duration);
                    }
                    setTotalTimeText(display);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. It reacts only to changes the user makes by
                // dragging.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar sbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sbar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar sbar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // A seek reaches the service only when it plays this playlist.
                                // Otherwise the drag changes only the shown time.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause, looking up and caching the buttons on first use. Pause
     * shows only when the caller reports playing and the service holds this playlist. For example,
     * a service playing another playlist leaves play visible even when playing is true.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stopping the blink also forces the time back to visible, since Blinker may have left it
     * hidden. Nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator, and stores
     * the mode name under REPEAT_MODE, where getRepeatMode looks first. The options menu passes
     * null for no toast, and the repeat button passes a message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(_REPEAT_MODE_, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The local playlist is reshuffled first. The service playlist is reshuffled only when
     * hasSameOrder reports that its order differs from the local one, so a shared playlist is not
     * shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {

        // Set the mode on the playlists.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local playlist right away. Turning it off only
            // changes the flag and keeps the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        // With no service, or a service without a playlist, only the local playlist changes.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // Update the Shuffle indicator and display a toast.
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode name goes under PLAYLIST_MODE, which getShuffleMode reads first.
                editor.putString(_PLAYLIST_MODE_, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, and both end with primaryColor applied by the final
     * setColorFilter. Any other mode is tinted secondary and returns early.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            int iconTint;
            switch (mode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconTint = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconTint = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconTint = primaryColor;
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicatorView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses secondaryColor. SHUFFLE keeps the current icon and tints
     * it primaryColor, so the two states differ only by tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorButton != null) {
            int iconTint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconTint = secondaryColor;
                    break;
                case SHUFFLE:
                    iconTint = primaryColor;
                    break;
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Opens a private preferences file with a fixed name, separate from the per-activity
     * getPreferences file. It holds the repeat and shuffle mode names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brarodor.acc.AudioActivity", Context.MODE_PRIVATE);
    }

    // Get Repeat Mode
    private Playlist.RepeatMode getRepeatMode() {

        // First try the SharedPreferences.
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Because the default is OFF, mode is non-null whenever the file opens, so the
            // playlist fallbacks below run only if getSharedPreferences returned null. A stored
            // name that matches no constant makes valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(_REPEAT_MODE_, Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        }

        // If that didn't work, then check the playlists.
        if (playlist != null) {
            return playlist.repeatMode;
        } else {
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
        }

        return Playlist.RepeatMode.OFF;
    }

    // Get Shuffle Mode
    private Playlist.ShuffleMode getShuffleMode() {

        // First try the SharedPreferences.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as getRepeatMode, with SEQUENTIAL as the default name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(_PLAYLIST_MODE_, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }

        // If that didn't work, then check the playlists.
        if (playlist != null) {
            return playlist.shuffleMode;
        } else {
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row as listIndex in the activity's own preferences, together
     * with the playlist's player state and current index. When no row is fully visible the layout
     * manager reports -1, which is stored as 0. refreshList reads listIndex back. Called from
     * onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", i);
                    if (playlist != null) {
                        prefsEditor.putString(_PLAYER_STATE_, playlist.playerState.name());
                        prefsEditor.putInt(_CURRENT_TRACK_, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * requestCode is one of the ringtone, notification or alarm group ids (1, 2 or 3). It is also
     * used as the runtime permission request code, so onRequestPermissionsResult can tell which
     * sound type to set. position is the playlist position, which setAudioAsRingtone
     * treats as an item index.
     */
    private void checkStoragePermissionAndSet(final int requestCode, final int position) {

        // Save the passed params in case we must ask for permission.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // If we don't have permission...
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // If the user should be shown the rationale, then show our own dialog,
            // which when the user clicks Ok, will ask them for permission again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // With a rationale to show, the system request is made only from the dialog's OK
                // button, using pendingRequestCode so onRequestPermissionsResult receives the same
                // group id. Cancel and dismiss clear the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio459293.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                // If the user should not be shown the rationale, then
                // we can just ask for the permission without any delay.
            } else {
                // The result comes back in onRequestPermissionsResult, which reads pendingPosition
                // saved above.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // If we already have permission, then we can just act on it.
        } else {
            // Any other code does nothing here, but the pending pair is still cleared.
            switch (requestCode) {
                case _MENU_ITEM_GROUP_ID_RINGTONE_:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case _MENU_ITEM_GROUP_ID_NOTIFICATION_:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case _MENU_ITEM_GROUP_ID_ALARM_:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * a touch outside reaches cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * For example, title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)".
     * A web link appends " " and the uri. With no title only the uri is used, and the result is
     * wrapped in the listening_to string.
     */
    private String getNowPlayingText(final AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {

            // Get the track title.
            nowPlayingText = (currentItem.title == null) ? "" : currentItem.title;
            // Artist, album, year and web link are added only when a title exists.
            if (nowPlayingText.length() > 0) {

                // Get the extra info: artist, album, and year.
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // For example, an empty artist with album "B" and year "2001" gives "Song (B,
                // 2001)". With all three empty, no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // If this track has a web link, append its uri.
                if (currentItem.isShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }

                // If there is no title, then just show the uri.
            } else {
                nowPlayingText = (currentItem.uri == null || currentItem.uri.length() == 0) ? "" : currentItem.uri;
            }
        }

        // Finally, add the "Listening to " prefix.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * id is a playlist index. The request goes ahead only if external storage is mounted, the
     * index is valid, the item is not a live stream and, for TYPE_RINGTONE only, the device has a
     * phone radio. The item, the playlist folder and the type then go to SetRingtoneService. Each
     * failed check shows its own long toast.
     */
    private void setAudioAsRingtone(final int id, final int ringtoneType) {
        // Make sure the external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Get the playlist. Show an error if it's null.
            if (playlist != null) {

                // Get the audio item. Show an error if it's null.
                AudioItem audioItem = null;
                if (playlist.isValidIndex(id)) {
                    audioItem = playlist.getItem(id);
                }
                if (audioItem != null) {

                    // If the audio item is a live stream, then show an error.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

                        // A ringtone can't be set on a device without a phone radio.
                    } else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.brarodor.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to a label for error toasts. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    // Show a toast.
    private void showToast(final String s) {
        if (s != null) {
            if (s.length() > 0) {
                // One Toast is created lazily and reused, so each call replaces its text instead
                // of creating another toast.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets primaryColor from the swatch or from the theme text color, and derives secondaryColor
     * from it through the toolbar theme. It then tints the controls: the buttons, title and times
     * get primaryColor, the shuffle and repeat indicators secondaryColor. An opaque white swatch
     * also has the int value -1, so it takes the theme path as well.
     */
    private void applyToolbarColors(final int swatchMenuColor) {

        // -1 means no swatch color: take it from the toolbar theme.
        if (swatchMenuColor == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = swatchMenuColor;
        }
        // secondaryColor stays equal to primaryColor when the toolbar theme attribute does not
        // resolve.
        secondaryColor = primaryColor;
        final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }

    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE
     * hides and blocks the ringtone option.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, it shows the indeterminate progress view and clears the flag.
     * Before the menu exists it only sets refreshAnimating, and onCreateOptionsMenu calls this
     * again once it finds the item.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Removes the spinner and clears refreshAnimating, so a later menu rebuild does not start it
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * The view is looked up on first use and then cached. If it is still missing, the text is
     * skipped.
     */
    private void setCurrentTimeText(final String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(final String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved in instance state
     * and compared with no_track elsewhere.
     */
    private void setTrackTitle(final String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call, restores the saved
     * scroll row, then consumes any auto-play request. Auto-play starts only when the service is
     * stopped, or paused on a different playlist, so playback already running is never
     * interrupted. With no service yet, the request stays for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Create the scrolling list.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter receives this activity as context, item click listener and context menu
        // listener.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio459293));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to position.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from savePlaylistState, and is 0 when it was never saved.
            final int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        // Start any requested auto-play track.
        if (playlist != null && audioService != null) {
            int autoPlayNow;
            boolean differentPlaylists;
            if (autoPlayTrack >= 0) {

                autoPlayNow = autoPlayTrack;
                differentPlaylists = !playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this same playlist keeps its pause and the
                // request is dropped, while one paused on another playlist switches to the
                // requested track.
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylists)) {
                    playTrack(autoPlayNow);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                autoPlayNow = 0;
                differentPlaylists = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylists)) {
                    playTrack(autoPlayNow);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the local index, then looks the item up through the adapter. With no adapter item or no
     * service, nothing is sent. Otherwise the service first gets this playlist, with start
     * position 0 and auto-resume off, then a play intent carrying the index. recyclerView must
     * already have been set by onCreate.
     */
    private void playTrack(int trackIndex) {

        // Set the track index in the local playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter == null ? null : adapter.getItem(trackIndex));
        if (item != null && audioService != null) {

            // Set the playlist into the Service.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Create the intent and add extras.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", trackIndex);

            // Start the service.
            startService(intent);

            // Clear title so the updateControls function will use the audioservice playlist's track.
            trackTitleView = null;

            // When the activity is not bound yet, the same play intent is used to bind, and
            // bindRequested keeps onStart from binding again. The connection callback then
            // refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays named in the
     * extras, then save it. A Builder-made playlist with the same path, modes and id as the static
     * case is handed over first through setLoadedPlaylist. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, and the refresh item spins meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brarodor.acc.Audio459293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459293_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio459293/playlist_886839_739462_459293";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio459293_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459293_track_files);
        intent.putExtra("com.brarodor.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459293_track_titles);
        intent.putExtra("com.brarodor.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459293_track_descriptions);
        intent.putExtra("com.brarodor.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459293_track_types);
        intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459293_playlist.json");
        intent.putExtra("com.brarodor.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Asks the manager to load the saved JSON playlist, accepting one no older than maxAgeMsec
     * milliseconds. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMsec) {
        Intent intent = new Intent("com.brarodor.acc.Audio459293.PlaylistManager.action.LOAD", null, this, Audio459293_PlaylistManager.class);
        intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459293_playlist.json");
        intent.putExtra("com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(intent);
    }

    /**
     * The current playlist is handed to the manager through setLoadedPlaylist before the SAVE
     * action starts, so it is in place when that action runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brarodor.acc.Audio459293.PlaylistManager.action.SAVE", null, this, Audio459293_PlaylistManager.class);
        intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459293_playlist.json");
        Audio459293_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Copies the track index and player state of the service playlist into the loaded playlist,
    // then hands the loaded playlist to the service.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's playlist is not the activity's current playlist object, the
                // new playlist is synced only if it is the same playlist. Otherwise the method
                // returns without handing it to the service.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept unless it is -1 or no longer points at the
                    // service's current item. In that case the item is searched for in the new
                    // playlist, first by identity and then by uri. For example, if expanding moved
                    // the current item from index 3 to 5, indexOf gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist and the method
                // has not returned above.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, so the new playlist becomes the
            // service's playlist with start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache gives for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return _parentChecker_.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459293_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores saved state, then
     * picks how the playlist arrives: built from resources now, loaded by the manager, or left to
     * a manager that is already busy. Colors are applied last with -1, so theme colors show until
     * a swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio459293_activity_title);
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub and must be inflated before the buttons are looked up
        // below.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds it after
            // inflation.
            viewStub.setInflatedId(View.NO_ID);
            View viewStubChild = viewStub.inflate();
            if (viewStubChild == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // This activity receives every button click, and onClick dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is required from here on. playTrack and the receivers use it without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        boolean newtrackInfoShowing = false;
        // Saved state restores the track-info data, the refresh flags and the title text.
        if (savedInstanceState != null) {
            newtrackInfoShowing = savedInstanceState.getBoolean(_SHOW_INFO_);
            showingTrackInfo = newtrackInfoShowing;
            lastBadUrl = savedInstanceState.getString(_HTML_);
            pendingTrackItem = savedInstanceState.getParcelable(_TRACK_INFO_);
            // A saved pending item means a fetch was in progress, which counts as showing info for
            // the age choice below.
            if (pendingTrackItem != null) {
                newtrackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(_TITLE_);
            trackInfoAlbum = savedInstanceState.getString(_ALBUM_);
            trackInfoArtist = savedInstanceState.getString(_ARTIST_);
            trackInfoYear = savedInstanceState.getString(_YEAR_);
            trackInfoShoutcast = savedInstanceState.getString(_SHOUTCAST_);
            trackInfoDescription = savedInstanceState.getString(_DESCRIPTION_);
            trackInfoScrollY = savedInstanceState.getInt(_SCROLL_Y_, 0);
            statusText = savedInstanceState.getString(_STATUS_);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(_ANIMATING_);
            refreshNeeded = savedInstanceState.getBoolean(_REFRESH_);
            playlistExpandable = savedInstanceState.getBoolean(_EXPANDABLE_);
        }

        // Get the passed Intent, which may be due to the autoPlay notification action.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent asks for no track.
            autoPlayTrack = intent.getIntExtra(_AUTO_PLAY_POSITION_, -1);
            intent.getBooleanExtra(_FROM_NOTIFICATION_, false);
        }

        autoPlayPending = false;

        // If the Playlist Manager is not loading or expanding, then we need to create an initial playlist.
        if (!Audio459293_PlaylistManager.isLoadingOrExpanding(this)) {

            // If it's an expandable playlist, load the one that we saved in PlaylistManager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio459293_track_types, R.array.Audio459293_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally 86,400,000 ms. 0 when the info dialog was showing or an info fetch was
                // pending.
                long ageLimit = (!showingTrackInfo && !newtrackInfoShowing ? _AGE_LIMIT_ : 0L);
                loadPlaylist(ageLimit);
            } else {

                // If it's a static playlist, create it now.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio459293/playlist_886839_739462_459293";
                builder = builder.fromResources(this, R.array.Audio459293_track_files
                        , R.array.Audio459293_track_titles
                        , R.array.Audio459293_track_descriptions
                        , R.array.Audio459293_track_types);
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                // The static playlist is ready at once, so the list binds now. Auto-play waits for
                // the service if it has not connected yet.
                playlist = builder.build();
                refreshList();
            }

        } else {

            // If this is a fresh start, then we will load the playlist, so set the refresh flags.
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, its broadcast delivers the playlist,
                // so only the flags are set here.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio459293_track_types, R.array.Audio459293_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If we're expanding, then make sure the menu reflects it.
            if (Audio459293_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in displayRotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * A vibrantColor of -1 leaves the control bar background as it is. The title text color always
     * goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, final int titleTextColor) {

        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True when the service is bound and holds the same playlist as this activity, as judged by
     * isSamePlaylist. Most controls and both receivers branch on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onTrackSelected(int i) {
        // Negative indexes are ignored.
        if (i < 0) {
            return;
        }

        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is always shown as an action with the share icon. Otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when refreshNeeded is set, which tracks expandable
        // playlists. If an expansion started before the menu was built, refreshAnimating is set
        // and the spinner starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {

            // The repeat choices need a playlist. Without one, the item goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // The shuffle choices apply the mode, then still pass the item to super, because
            // handled is left false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The scroll state is saved before expanding, so the list can return to the same row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio459293.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text is the service's now-playing text in listening_to, unless it is no_track,
            // followed by a space and the uri of a shareable item. Without a service track, it is
            // the local current item's text, and the app name is the last fallback.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Audio459293.this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes, so the radio groups reflect
        // preferences each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item2 = subMenu.findItem(id);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // First check for error.
        int position = item.getItemId();
        // In this context menu the item id carries the playlist position and the group id carries
        // the action. -1 means the item was not built by onCreateTrackContextMenu.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 go through the permission chain, 6 starts the track-info flow, 4 shares,
        // and 11 to 19 act on playback, downloads and the cache. A group not listed goes to super.
        int groupId = item.getGroupId();
        switch (groupId) {
            case _MENU_ITEM_GROUP_ID_RINGTONE_:
                if (ringtoneEnabled) {
                    // The write-settings check comes first and the storage permission check
                    // second. The position is kept in pendingPosition until both are granted.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(_MENU_ITEM_GROUP_ID_RINGTONE_, position);
                    } else {
                        requestWriteSettingsPermission(_MENU_ITEM_GROUP_ID_RINGTONE_, position);
                    }
                }
                break;

            case _MENU_ITEM_GROUP_ID_NOTIFICATION_:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(_MENU_ITEM_GROUP_ID_NOTIFICATION_, position);
                    } else {
                        requestWriteSettingsPermission(_MENU_ITEM_GROUP_ID_NOTIFICATION_, position);
                    }
                }
                break;

            case _MENU_ITEM_GROUP_ID_ALARM_:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(_MENU_ITEM_GROUP_ID_ALARM_, position);
                    } else {
                        requestWriteSettingsPermission(_MENU_ITEM_GROUP_ID_ALARM_, position);
                    }
                }
                break;

            // DETAILS records the item and shows the progress dialog. onPrepareDialog then starts
            // the fetch that ends in showTrackInfo.
            case _MENU_ITEM_GROUP_ID_DETAILS_:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(_DIALOG_GETTING_TRACK_INFO_);
                    }
                }
                break;

            // Builds the same text getNowPlayingText gives for the chosen row, with the app name
            // as fallback. A missing item or playlist shows an error toast instead.
            case _MENU_ITEM_GROUP_ID_SHARE_:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int toastResourceId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Audio459293.this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            toastResourceId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastResourceId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (toastResourceId != 0) {
                        Toast.makeText(this, toastResourceId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // PLAY downloads the track and plays it when the download is done. The play intent
            // carries the index, player type, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved playlist. It is wrapped as a PendingIntent and
            // handed to the bound cache service, or sent inside a DOWNLOAD intent when that
            // service is not bound.
            case _MENU_ITEM_GROUP_ID_PLAY_:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Two separate codes from IdGenerator.nextId() keep the load and play
                        // PendingIntents distinct. With flags 0, a PendingIntent matching an
                        // existing one with the same request code would be reused instead of
                        // carrying these extras.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.brarodor.acc.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio459293_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brarodor.acc.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio459293_PlaylistManager.createLoadIntent(this, "Audio459293_playlist.json");
                        playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent intentToFinish = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intentToFinish != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, intentToFinish);
                            } else {
                                final Intent intent = new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brarodor.acc.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brarodor.acc.extra.AUTOPLAY", true);
                                intent.putExtra("com.brarodor.acc.extra.AUTOPLAY_INTENT", intentToFinish);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // DOWNLOAD queues the uri directly when the cache service is bound. Otherwise it
            // starts that service with AUTOPLAY false.
            case _MENU_ITEM_GROUP_ID_DOWNLOAD_:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarodor.acc.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brarodor.acc.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Stopping a download needs the bound cache service. Without it, the item falls
            // through to the final return true.
            case _MENU_ITEM_GROUP_ID_STOP_DOWNLOAD_:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Both stream groups play the track at this position, just as a tap on the row does.
            case _MENU_ITEM_GROUP_ID_STREAM_:
            case _MENU_ITEM_GROUP_ID_STREAM_OFFLINE_:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Resume and pause act only on the service's current track of this playlist. Resume
            // sends the service's pause action, and pause sends its stop action.
            case _MENU_ITEM_GROUP_ID_RESUME_:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case _MENU_ITEM_GROUP_ID_PAUSE_:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Stop resets the saved progress to 0. For the service's current track of this
            // playlist it also seeks to 0. Other tracks are reset only through a bound cache
            // service. The list redraws after any reset.
            case _MENU_ITEM_GROUP_ID_STOP_:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    boolean isCurrentPlaylistAndTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isCurrentPlaylistAndTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete removes the cached copy, either through the bound service or through a DELETE
            // intent.
            case _MENU_ITEM_GROUP_ID_DELETE_:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(uri);
                        } else {
                            final Intent intent = new Intent("com.brarodor.acc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarodor.acc.extra.FROM_URI", uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the menu for row index. Each entry uses the action as its group id and the index as
     * its item id, and onContextItemSelected reads both back. An invalid index or no playlist
     * gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null &&
                playlist.isValidIndex(index)) {

            AudioItem audioItem = playlist.getItem(index);

            // Show the Title as a separate MenuItem because the ContextMenu title is only one line.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(_MENU_ITEM_GROUP_ID_DETAILS_, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(_MENU_ITEM_GROUP_ID_RINGTONE_, index, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification
            if (notificationEnabled) {
                menu.add(_MENU_ITEM_GROUP_ID_NOTIFICATION_, index, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm
            if (alarmEnabled) {
                menu.add(_MENU_ITEM_GROUP_ID_ALARM_, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareEnabled) {
                menu.add(_MENU_ITEM_GROUP_ID_SHARE_, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playlist state are saved on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is pending, so a recreated activity starts
        // the info flow again.
        if (pendingTrackItem != null) {
            outState.putParcelable(_TRACK_INFO_, pendingTrackItem);
        }
        outState.putString(_HTML_, lastBadUrl);

        outState.putBoolean(_SHOW_INFO_, showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing. Otherwise the
        // offset stored earlier is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(_SCROLL_Y_, trackInfoScrollY);
                }
            }
        }
        outState.putString(_TITLE_, trackInfoTitle);
        outState.putString(_ALBUM_, trackInfoAlbum);
        outState.putString(_ARTIST_, trackInfoArtist);
        outState.putString(_YEAR_, trackInfoYear);
        outState.putString(_SHOUTCAST_, trackInfoShoutcast);
        outState.putString(_DESCRIPTION_, trackInfoDescription);

        outState.putBoolean(_ANIMATING_, refreshAnimating);
        outState.putBoolean(_REFRESH_, refreshNeeded);
        outState.putBoolean(_EXPANDABLE_, playlistExpandable);

        outState.putString(_STATUS_, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart. An EXPANDED manager status expands again,
        // SAVED reloads with the one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio459293_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(_AGE_LIMIT_);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the service.
        if (!serviceBound && !bindRequested) {
            // Binds once per start. bindRequested blocks a second bind from playTrack before the
            // connection arrives. The START action and player type 0 travel with the bind intent.
            bindRequested = true;
            final Intent bindIntent = new Intent("com.brarodor.acc.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the result of bindService, so onStop unbinds only a binding that
        // succeeded.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create the broadcast receivers.
        if (audioReceiver == null) {
            // The receivers go through LocalBroadcastManager and are created only when null.
            // onStop unregisters and nulls them, so each start registers each receiver once.
            final IntentFilter audioFilter = new IntentFilter("com.brarodor.acc.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brarodor.acc.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brarodor.acc.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brarodor.acc.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.brarodor.acc.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brarodor.acc.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // This usually runs before the service connects, so the controls show the idle state until
        // onServiceConnected refreshes them.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio459293_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the services are unbound. Its loop checks isCancelled
        // before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is released too, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again. Nulling seekBar also
        // ends the progress loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled, and the pending item and the service reference
        // are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True only for a non-null value that differs from lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastBadUrl)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Fills the track-info fields from the item and the fetched metadata, then shows the info
     * dialog. The work is posted to handler, so the dialog calls run on its looper.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {

        // Null this here to avoid race condition with showing and dismissing the ProgressDialog.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // If the GettingMessage dialog is still showing, then dismiss it.
                    removeDialog(_DIALOG_GETTING_TRACK_INFO_);

                    // With no metadata, or the shared empty instance compared by reference, only
                    // the item title shows and the stream section stays empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String NL = System.getProperty("line.separator");
                        // For example, item title "Radio" with stream title "Song" gives "Radio",
                        // two line separators, then "Song". An empty stream title gives just
                        // "Radio".
                        trackInfoTitle = (metadata.getStreamTitle().length() == 0 ? audioItem.title : audioItem.title + NL + NL + metadata.getStreamTitle());
                        // A streamStatus of 0 reads as offline and any other value as online.
                        // Lines for current and unique listeners, peak, maximum and bitrate
                        // follow.
                        trackInfoShoutcast = getString(metadata.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + NL +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(_DIALOG_TRACK_INFO_);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            // Cancelling the progress dialog stops the fetch and clears the pending item, so
            // instance state no longer carries the item.
            case _DIALOG_GETTING_TRACK_INFO_:
                String message = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(_DIALOG_GETTING_TRACK_INFO_);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case _DIALOG_TRACK_INFO_:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so the dialog is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case _DIALOG_GETTING_TRACK_INFO_:
                // A null pending item here means there is nothing to fetch, and an error toast is
                // posted instead.
                final AudioItem pendingAudioItem = pendingTrackItem;
                if (pendingAudioItem != null) {

                    // An internet stream.
                    if (pendingAudioItem.type.isLiveStream()) {

                        // Only fetch the stream info again if the stream differs from the last one.
                        if (isNewUrl(pendingAudioItem.uri)) {
                            // Only a stream whose uri differs from lastBadUrl is fetched. Otherwise
                            // the info shows at once with empty metadata.
                            pendingTrackItem = pendingAudioItem;
                            HtmlFetchTask streamTask = new HtmlFetchTask(new Audio459293ResultListener(this, pendingAudioItem));
                            trackInfoTask = streamTask;
                            // The fetch runs on the item's uri, and Audio459293ResultListener
                            // receives the result.
                            streamTask.execute(new String[]{pendingAudioItem.uri});
                        } else {
                            showTrackInfo(pendingAudioItem, TrackMetadata.empty());
                        }
                    } else {
                        // A local file.
                        pendingTrackItem = pendingAudioItem;
                        // Assets are read through an AssetFileDescriptor and other files by uri.
                        // Both report through the same InfoCallback.
                        InfoCallback callback = new Audio459293InfoCallback(this, pendingAudioItem);
                        if (pendingAudioItem.isAsset()) {
                            AssetInfoTask aTask = new AssetInfoTask(callback);
                            trackInfoTask = aTask;
                            try {
                                String uri = pendingAudioItem.uri;
                                String slash = "/";
                                String folder = playlist.folder;
                                // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                                // A null or empty folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + slash + uri : uri;
                                aTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio459293ClearTrackInfoTask(this, pendingAudioItem));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingAudioItem.uri});
                        }
                    }

                } else {
                    if (handler != null) {
                        handler.post(new Audio459293ErrorToastTask(this));
                    }
                }
                break;

            case _DIALOG_TRACK_INFO_:
                // The dialog is filled only while showingTrackInfo is set. Each optional section's
                // heading, divider and text show together when its value is non-empty, and hide
                // together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        // An empty title shows the track_has_no_title string instead.
                        String infoTitleString = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        trackTitle.setText(infoTitleString);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // The scroll restore is posted, so it runs after the view has laid out
                            // the new text.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                break;

        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {

            // Play hands this playlist to the service, then plays its current index, or 0 with no
            // playlist. The playlist is set first so the index refers to it.
            case R.id.play:
                if (audioService != null) {

                    // Set the playlist into the Service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Create the intent.
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
                    intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);

                    // Start the service.
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Previous and next go to the service only when it plays this playlist. Otherwise they
            // just move the local index and redraw the list, without starting playback.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio459293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio459293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle indicator toggles between the two modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The repeat indicator cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                switch (oldRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write-settings screen: if the permission is now granted, the saved
        // request goes on to the storage check. Otherwise the request is dropped.
        if (requestCode == _SETTINGS_MODIFIED_REQUEST_CODE_) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingPosition != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarodor.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brarodor.acc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the service's local broadcasts onto the controls, but only while the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore any intents from AudioService that are not intended for the current playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brarodor.acc.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brarodor.acc.extra.STATE");
                intent.getIntExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
                // The state extra holds a State constant name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the position.
                    // Stopped resets the position and blanks the title unless it already reads
                    // no_track. Playing re-syncs through updateControls. Paused shows play and
                    // makes the time blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brarodor.acc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.brarodor.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.brarodor.acc.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track. For example, a stopped service sending
                // "Song" while the title reads "Other" leaves the title empty.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.brarodor.acc.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brarodor.acc.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.brarodor.acc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's replies and installs each delivered playlist as the
     * activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the loaded playlist to the service only if the service has none or already plays this one.
                boolean setPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // setPlaylist above and these modes are read before playlist is replaced, so
                // setPlaylist compares the service with the old playlist, and the modes come from
                // preferences.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Get the loaded playlist.
                Playlist newPlaylist = Audio459293_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the repeat and shuffle settings the same as those in the SharedPreferences.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Syncing copies the service's index and state into the new playlist, and may
                    // already hand it to the service.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    // Pass playlist on to service.
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed, and a service paused on this playlist starts the
                    // blink.
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the playlist is expanded from the resources
                // instead.
                expandPlaylist();
            } else if ("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the playlist is not saved here and
                // the controls are not refreshed. expandPlaylist already asked the manager to save
                // after expanding.
                boolean setPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Get the loaded playlist.
                Playlist newPlaylist = Audio459293_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the repeat and shuffle settings the same as those in the SharedPreferences.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Pass playlist on to service.
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expansion, whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.brarodor.acc.Audio459293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brarodor.acc.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name. Only an expansion error stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The request codes are the ringtone, notification and alarm group ids from
     * checkStoragePermissionAndSet. A grant sets the sound for pendingPosition. The pending pair
     * is cleared after every result, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case _MENU_ITEM_GROUP_ID_RINGTONE_:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case _MENU_ITEM_GROUP_ID_NOTIFICATION_:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case _MENU_ITEM_GROUP_ID_ALARM_:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. The answer arrives in onActivityResult with code 50. Declining or cancelling clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brarodor.acc"));
                                startActivityForResult(intent, _SETTINGS_MODIFIED_REQUEST_CODE_);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache service's entry for each playlist item with the files on disk and with
     * the player's live state, off the main thread. activity must be set before execute. The
     * result tells whether any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio459293 activity;

        @Override
        protected final Boolean doInBackground(final Object[] values) {
            boolean recycleViewRequiresUpdate = false;
            // Check that we have a playlist and that the cache service is not null.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, sameItem is used only together with
                    // playlistIsCurrent, so the empty placeholder item never marks a row as
                    // current.
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioServiceItem =
                            (playlistIsCurrent ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty());
                    // The loop ends early once onStop cancels the task.
                    for (int i = 0, length = activity.playlist.size(); i < length && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {

                            String playlistItemPath = playlistItem.uri;
                            boolean sameItem = playlistItem.isSameAs(audioServiceItem);

                            // If the playlist item is in the cache...
                            if (activity.audioCacheService.hasItem(playlistItemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemPath);
                                // A cached entry keeps its flag only while caching is enabled and
                                // its file exists.
                                if (cacheItem.cached) {
                                    // Clear the flag if the cached file is gone.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(playlistItemPath, false);
                                        recycleViewRequiresUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(playlistItemPath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(playlistItemPath, CacheItem.Status.NONE);
                                    }
                                    recycleViewRequiresUpdate = true;
                                }

                                CacheItem.Status cacheItemStatus = cacheItem.status;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not a live stream is queued again. A PLAYING or STREAMING mark
                                // on any row other than the service's current item of this
                                // playlist becomes STOPPED.
                                if (autoDownloadEnabled && cacheItemStatus == CacheItem.Status.QUEUED) {
                                    if (playlistItem.isDownloadable() &&
                                            !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.Status.PLAYING ||
                                        cacheItemStatus == CacheItem.Status.STREAMING) &&
                                        (!playlistIsCurrent || !sameItem)) {
                                    activity.audioCacheService.setItemStatus(playlistItemPath, CacheItem.Status.STOPPED);
                                    recycleViewRequiresUpdate = true;
                                }
                            }

                            // Set the live status for the current track.
                            if (playlistIsCurrent && sameItem) {
                                CacheItem.Status liveStatus;
                                // Playing gives STREAMING or PLAYING, paused gives PAUSED, and any
                                // other player state leaves the entry unchanged.
                                if (activity.audioService.isPlaying()) {
                                    liveStatus = (activity.audioService.isStreaming() ?
                                            CacheItem.Status.STREAMING :
                                            CacheItem.Status.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    liveStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(playlistItemPath, liveStatus);
                                recycleViewRequiresUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the cached flag and the DOWNLOADED status are
                    // reconciled, by the same rules as above. Live statuses stay as they are.
                    for (int i = 0, length = activity.playlist.size(); i < length && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemPath = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemPath, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.Status.NONE);
                                    }
                                }
                                recycleViewRequiresUpdate = true;
                            }
                        }
                    }
                }
            }
            return recycleViewRequiresUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean updateAdapter) {
            // The list is redrawn only when an entry changed and the task was not cancelled, and
            // only if recyclerView is set.
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
