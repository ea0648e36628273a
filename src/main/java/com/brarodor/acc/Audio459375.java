/*
 * Shows one audio playlist in a RecyclerView under a bar of play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService and cached files
 * through a bound AudioCacheService. The list is either built from resource arrays in onCreate or
 * loaded and expanded by Audio459375_PlaylistManager, whose local broadcasts reach
 * PlaylistManagerReceiver; that receiver swaps in the new list, hands it to the service and
 * redraws. Clicks and row context menus become intents to the services, and the service's state,
 * position and text broadcasts return through AudioServiceReceiver. onStart binds and registers;
 * onStop saves the list, unbinds and unregisters.
 */
package com.brarodor.acc;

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
 * Serves as the click listener for the control buttons and as the adapter's row-tap and
 * row-context-menu listener, so PlaylistAdapter reports back through onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio459375 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One ParentChecker shared by every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and comparing it with the no_track string decides whether updateControls
     * and the Stopped handler may overwrite the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so methods
     * null-check it rather than relying on serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means not registered, which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService from onStart and is also updated by the connection
     * callbacks; onStop unbinds the cache service only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Started on each cache-service connection; onStop cancels and drops it.
     */
    private Audio459375.PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog's layout, inflated in onCreateDialog(2); onPrepareDialog fills
     * its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text shown in the track-info dialog and its description scroll offset. They are copied into
     * the saved instance state and restored in onCreate, so a recreated activity can show the same
     * dialog contents.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched for dialog 3. It survives recreation under the
     * "GettingTrackInfo" key, and a restored non-null value makes onCreate treat the dialog as
     * showing.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task for pendingItem, cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri whose page fetch last failed, read by isNewUrl. It is volatile, so a read sees the
     * latest write made from any thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the track list comes through the playlist manager rather than straight from
     * resources; onRestart and onStop then refresh and save the list through the manager.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu sees
     * it and shows the spinner then. It is saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK and cancel
     * handlers and read by onPrepareDialog and onSaveInstanceState.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private PlaylistLoader mediaTask;
    /**
     * These views are looked up lazily with findViewById and cached. onStop and playTrack null
     * seekBar or titleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name used as the fallback in share text, looked up in onCreate while
     * it is still -1.
     */
    int appNameId = -1;
    /**
     * True once a bind to AudioService has been issued and not yet undone. It keeps onStart and
     * playTrack from binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean bindRequested;
    /**
     * The ringtone request kept while permission dialogs or the settings screen are open: a code
     * of 1, 2 or 3 (ringtone, notification, alarm) and a track index. -1 in both means no request
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType streamType;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * a second toast.
     */
    private Toast toast = null;
    /**
     * activeColor tints the main controls and an indicator whose mode is on; inactiveColor tints
     * indicators whose mode is off. Both start at the same constant and are recomputed by
     * applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * Switches for the row context-menu entries and the share toolbar action. All five start true
     * and nothing in this class changes them.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Whether the next blink tick shows the elapsed-time label; flipped on each tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, the main
     * thread; showTrackInfo and onPrepareDialog use it to run UI work there.
     */
    private final Handler handler;

    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or refreshList first has both playlist and service handles it and resets
     * it to -1.
     */
    private int autoPlayTrack;
    /**
     * Request to play the first track once playlist and service are both present; an explicit
     * autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;

    /**
     * Blinks the elapsed-time label while playback is paused; started by paused states and stopped
     * by stopBlink.
     */
    private Blinker blinkController;

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself one second later
     * while the service reports playing, so polling ends by itself after a pause or stop.
     */
    private Runnable progressRunnable;

    /**
     * Sets defaults and builds the two service connections, the blink tick and the progress
     * poller, all as inner classes that read and write the activity's fields directly.
     */
    public Audio459375() {
        this.streamType = PlayerType.STREAM;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            // Runs when the AudioService bind completes: it syncs the controls, reconciles the
            // activity's playlist with the service's, and then plays any pending autoplay request.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is read out of the binder's serviceReference; later code null-checks
                // it.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Runs first so seek bar, buttons and title show the service's state before the
                // playlist is reconciled.
                updateControls();
                // A service already paused on this playlist restarts the blinking time label, as
                // the Paused broadcast does.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
                // Three cases: the service holds the same playlist, which the activity adopts; it
                // holds nothing, so it is given this one; or it holds another non-empty playlist,
                // which is left alone.
                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            // Adopting the service's own instance makes both sides share one
                            // object, and with it one current index and shuffle order.
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio459375.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // An empty or missing service playlist is replaced with this one without
                        // starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // An explicit track from the launching intent wins over the play-first
                    // request; both are cleared once used.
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
                // Icons are refreshed from the stored modes after the reconciling above.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            // Only the bound flag is cleared; the audioService reference stays until onDestroy, so
            // later calls still reach the old object.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Opens the shared cache file, then loads this activity's own cache file, and only
            // then starts the sync task, which reads cache entries for the playlist's tracks.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.openCache("audio_cache.dat");
                audioCacheService.loadCache("Audio459375_cache.dat");
                cacheSyncTask = new PlaylistCacheSyncTask();
                cacheSyncTask.activity = Audio459375.this;
                cacheSyncTask.execute();
            }

            // Clears the bound flag and drops mediaTask; the audioCacheService reference is kept.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                mediaTask = null;
            }
        };
        // Each tick sets the label from blinkVisible and then flips it, so ticks alternate
        // INVISIBLE and VISIBLE, starting with INVISIBLE because the flag starts false.
        this.blinkController = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        String timeText;
                        // getCurrentPosition is -1 when no position is known, and the label then
                        // shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            timeText = TimeFormat.format(position);
                            setCurrentTimeText(timeText);
                        } else {
                            seekBar.setProgress(position);
                            timeText = "0:00";
                            setCurrentTimeText(timeText);
                        }
                        // Rescheduled only while playing; updateControls and the Playing broadcast
                        // start the loop again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share sentence for an item. With a title, non-empty artist, album and year follow
     * in parentheses in that order, comma-separated: title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)", and album "Alb" alone gives "Song (Alb)". A shareable web uri is appended
     * after a space. The text is then formatted into listening_to, so a null item still yields
     * that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                } else {
                    haveArtist = false;
                }
                boolean haveAlbum;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                } else {
                    haveAlbum = false;
                }
                boolean haveYear;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                } else {
                    haveYear = false;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = title + " (";
                    if (haveArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (haveAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                // Items with a web address uri (isShareableUrl) get it appended after one space.
                if (item.isShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Last step before a sound is set. It stores the request, and without storage write permission
     * either explains first, when the platform asks for a rationale, or requests it directly with
     * requestCode; onRequestPermissionsResult finishes that path. With permission it sets the
     * sound now: code 1 gives type 1, 2 gives 2 and 3 gives 4, so an alarm request ends in
     * setRingtone(index, 4).
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio459375.this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio459375.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                Audio459375.this.showConfirmDialog(Audio459375.this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons; anything other than OK drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio459375.this.pendingRequestCode = -1;
                                Audio459375.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio459375.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio459375.this.pendingRequestCode);
                                break;
                            default:
                                Audio459375.this.pendingRequestCode = -1;
                                Audio459375.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio459375.this.pendingRequestCode = -1;
                        Audio459375.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio459375.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing but still clear the pending request.
            switch (requestCode) {
                case 1:
                    Audio459375.this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    Audio459375.this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                    Audio459375.this.setRingtone(trackIndex, 4);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAgeMilliseconds as
     * its age limit. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter leads to expandPlaylist.
     */
    private void fetchPlaylist(long maxAgeMilliseconds) {
        Intent startIntent =
                new Intent("com.brarodor.acc.Audio459375.PlaylistManager.action.LOAD", null, this, Audio459375_PlaylistManager.class);
        startIntent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459375_playlist.json");
        startIntent.putExtra("com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(startIntent);
    }

    /**
     * Receives a finished metadata fetch. It clears the pending task and item at once, then posts
     * the dialog work to the handler so the views are touched on the main thread. A null or
     * TrackMetadata.empty() result gives a dialog with only the item's title and description.
     */
    void showTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the "getting track info" progress dialog before the info dialog
                    // appears.
                    removeDialog(3);
                    String shoutcast;
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item title after a blank line:
                        // title "Radio" and stream title "Song" read "Radio", an empty line, then
                        // "Song".
                        trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? (item.title + lineSep + lineSep + trackInfo.getStreamTitle()) : item.title;
                        // A non-zero streamStatus shows online; listener counts and bitrate follow
                        // one per line to form the shoutcast section.
                        String status = trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        shoutcast = status + lineSep + currentListeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2), because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;
                    Audio459375.this.showDialog(2);
                    Audio459375.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle indicator's drawable and tint: SEQUENTIAL shows the shuffle drawable tinted
     * with inactiveColor, while SHUFFLE keeps the current drawable and tints it with activeColor.
     * A missing button leaves nothing to do.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, refreshes the icon,
     * stores the mode under PLAYLIST_MODE and shows toastText when it is non-empty. The options
     * menu passes null, so those changes show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from the activity's list,
            // so a list already matching the order produced above is not reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored so getShuffleMode can read it back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows OFF with the repeat drawable and inactiveColor, ONE_TRACK with the repeat-one drawable
     * and activeColor, and ALL_TRACKS with the repeat drawable and activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = this.inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the activity's playlist, refreshes the
     * icon and stores the mode name under REPEAT_MODE, where getRepeatMode reads it. A non-empty
     * toastText is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back or outside dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener response, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, response).setNegativeButton(android.R.string.cancel, response).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Shows one of play or pause and hides the other. Pause shows only when the service is playing
     * this activity's playlist, so playback of another list leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int visibility;
            if (playing) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int visibility;
            if (playing) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * True when the cache service is bound and a file exists at the path the service maps the
     * entry name to. A null or empty name counts as missing.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * lastBadUrl holds the uri whose page fetch last failed. Only that exact uri is skipped, and
     * a null uri never counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Explains why the system settings permission is needed; OK opens the platform's
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the stored request from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio459375.this.pendingRequestCode = -1;
                        Audio459375.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri limits the settings screen to this app.
                        permissionIntent.setData(Uri.parse("package:com.brarodor.acc"));
                        Audio459375.this.startActivityForResult(permissionIntent, 50);
                        break;
                    default:
                        Audio459375.this.pendingRequestCode = -1;
                        Audio459375.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio459375.this.pendingRequestCode = -1;
                Audio459375.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a loaded playlist to the service while keeping the service's playing track in place. A
     * different playlist already in the service makes it return early, leaving the service
     * untouched. For the same playlist, the service's current item is found in the new list, first
     * by item, then by uri: if it sat at index 3 and a new track was inserted first, the new
     * list's current index becomes 4. The new list copies the player state before it replaces the
     * service's list.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // An identical list needs no index search; the state copy and replacement below
                // still run.
                if (serviceList.isIdenticalTo(this.playlist)) {
                } else if (serviceList.isSamePlaylist(playlist)) {
                    // The service's own index is kept only while it points at the item the service
                    // is playing; otherwise the playing item is looked up.
                    int listIndex = serviceList.getCurrentIndex();
                    if (listIndex == -1 || !AudioItem.areSame(serviceList.getItem(listIndex), audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            listIndex = playlist.indexOf(item);
                            if (listIndex == -1) {
                                listIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    // An index not valid in the new list leaves that list's current index
                    // unchanged.
                    if (playlist.isValidIndex(listIndex)) {
                        playlist.setCurrentIndex(listIndex);
                    }
                } else {
                    return;
                }
                playlist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no playlist yet; it simply receives this one.
            this.audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; the toast is created on first use and then reused.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Computes activeColor and inactiveColor and tints the controls. A baseColor of -1 means none
     * was given, and the toolbar theme's text color is used; if that theme attribute is missing,
     * activeColor keeps its earlier value. inactiveColor is the theme's secondary text color
     * derived from activeColor, or activeColor itself without the theme. Play, pause, prev, next
     * and the text labels get activeColor; shuffle and repeat start with inactiveColor until their
     * update methods run.
     */
    private void applyThemeColors(int baseColor) {
        int themeResource;
        if (baseColor == -1) {
            themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
                this.activeColor = baseColor;
            }
        } else {
            this.activeColor = baseColor;
        }
        this.inactiveColor = this.activeColor;
        themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResource), this.activeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    /**
     * Sets a track as ringtone (type 1), notification sound (2) or alarm (4) by starting
     * SetRingtoneService with the item, the playlist folder and the type. Checks run in order:
     * mounted external storage, a playlist, a valid index, a non-live item and, for type 1,
     * telephony; the first that fails shows its own long toast.
     */
    private void setRingtone(int trackIndex, int type) {
        String mediaState;
        mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            if (this.playlist != null) {
                AudioItem item;
                item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone needs telephony; notification and alarm sounds go
                        // ahead on devices without it.
                        if (hasPhoneService() || type != 1) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.brarodor.acc.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and does nothing if the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in the activity's playlist; then, if the adapter has that row and a
     * service reference exists, hands the playlist to the service and plays that index through a
     * PLAY intent. Without a service reference only the current index moves.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, which holds the same playlist object after refreshList
        // or the adoption in onServiceConnected.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {

            // The list is handed over again before each play, so a list loaded since the last
            // handover is the one played, from position 0 and without auto-resume.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            // Sent with startService, so the service keeps playing after the activity unbinds.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updateControls replace the title text with the
            // new track's.
            titleView = null;
            // When not yet bound, the same intent is used to bind and onServiceConnected refreshes
            // the controls; when bound, they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                // bindRequested stops onStart from binding a second time.
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else updateControls();
        }
    }

    /**
     * Looks the label up on first use and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    /**
     * Maps a ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Type 3 and other values throw IllegalArgumentException, so callers pass the converted type,
     * not the alarm request code 3.
     */
    private String getRingtoneTypeName(int type) {
        int typeResource;
        switch (type) {
            case 1:
                typeResource = R.string.ringtone;
                break;
            case 2:
                typeResource = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                typeResource = R.string.alarm_sound;
                break;
        }
        return getString(typeResource);
    }

    /**
     * Stores the text in statusText even when the view is missing, so the saved state keeps it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it to
     * the JSON file afterwards. The manager first receives a playlist built from this activity's
     * path, id and stored modes. The refresh spinner shows until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent startIntent =
                new Intent("com.brarodor.acc.Audio459375.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459375_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio459375/playlist_886839_739462_459375";
        playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.playlistId = this.getClass().getName();
        Audio459375_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        startIntent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459375_track_files);
        startIntent.putExtra("com.brarodor.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459375_track_titles);
        startIntent.putExtra("com.brarodor.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459375_track_descriptions);
        startIntent.putExtra("com.brarodor.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459375_track_types);
        startIntent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459375_playlist.json");
        startIntent.putExtra("com.brarodor.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(startIntent);
        this.showRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and handing the list over
     * later, then scrolls to the row saved by savePlaybackState. With both playlist and service
     * present it also handles autoplay: a requested track plays only when the service is stopped,
     * or paused on another playlist, so ongoing playback of this list is not interrupted. The
     * request is consumed either way; without a service it waits for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                    .audio_list_row_audio459375));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Row 0 is used when no position was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                // With nothing pending the method ends here, since autoplay is its last step.
                if (!autoPlayPending) return;
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the per-activity preferences
     * that hold the list position and player state.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.brarodor.acc.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. A stored name that is not a
     * RepeatMode makes valueOf throw IllegalArgumentException. The playlist and service fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works as getRepeatMode does, for the shuffle mode under PLAYLIST_MODE with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences;
        Playlist.ShuffleMode shuffleMode;
        preferences = getModePreferences();
        shuffleMode = null;
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL
                    .name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, plus the player state name and current index when a
     * playlist exists, into the activity's own preferences. Nothing is saved without a layout
     * manager.
     */
    private void savePlaybackState() {
        int index;
        SharedPreferences preferences;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible; that
            // is stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service reference exists and its playlist is the same playlist as this
     * activity's; most controls act on the service only then.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only devices without telephony, of phone type PHONE_TYPE_NONE, report false. A missing
     * TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh menu item with an indeterminate spinner. Before the menu exists,
     * progressActive records the request and onCreateOptionsMenu calls this again.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            // The menu is not ready yet; show the progress once it is created.
            pending = true;
        }
        this.progressActive = pending;
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressActive = false;
    }

    /**
     * Reads all control state from the service. On this playlist the seek bar range is the track
     * duration, in getCurrentPosition's units. Otherwise every control is reset and the list is
     * redrawn so no row shows as current.
     */
    private void updateControls() {
        boolean isPlaying;
        boolean playing;
        // Looked up on each call, since onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    int position = 0;
                    String timeText = null;
                    seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached, no title was set,
                    // or it shows no_track, so an error shown by the ERROR broadcast is not
                    // overwritten here while the view is cached.
                    if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    // A position of -1 means none is known; the bar and label then show the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    isPlaying = audioService.isPlaying();
                    // Starts the one-second polling loop while playing.
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else seekBar.setProgress(0);
                // Reinstalled on each call. Only user drags act: they seek the service when it
                // plays this list, and the elapsed-time label follows the thumb whenever a service
                // reference exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static current playlist before sending SAVE, so
     * the manager writes this list to the JSON file.
     */
    private void savePlaylist() {
        Intent startIntent =
                new Intent("com.brarodor.acc.Audio459375.PlaylistManager.action.SAVE", null, this, Audio459375_PlaylistManager.class);
        startIntent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459375_playlist.json");
        Audio459375_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(startIntent);
    }

    /**
     * Does nothing while the time label has not been looked up; otherwise stops blinking and
     * leaves the label visible.
     */
    private void stopBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap from the adapter; negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id picks the action and the item id carries the row
     * index, which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification sound, 3
     * alarm, 4 share. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs a real item; without one only the fallback header is set.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneOptionEnabled && this.hasPhoneService()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio459375_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio459375.parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted, the stored request continues through checkPermissionAndSetRingtone, which may still
     * ask for storage permission; if not, it is dropped. Every result is also passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                int pendRequestCode = this.pendingRequestCode;
                if (pendRequestCode != -1) {
                    int pendTrack = this.pendingTrackIndex;
                    if (pendTrack != -1) {
                        this.checkPermissionAndSetRingtone(pendRequestCode, pendTrack);
                    }
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        int index;
        RecyclerView.Adapter adapter;
        if (view != null) {
            index = view.getId();
            if (index == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service and plays its current
                    // index, or 0 without a playlist, with player type 0.
                    audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    String action = this.audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    index = playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", index);
                    intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (index == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whichever playlist it is playing.
                    String action = this.audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (index == R.id.stop) {
                if (audioService != null) {
                    String action = this.audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else {
                if (index == R.id.prev) {
                    // When the service plays this list it moves to the previous track; otherwise
                    // only the list's current index moves and the rows redraw, without starting
                    // playback. Next below works the same way.
                    if (isPlayingCurrentPlaylist()) {
                        String action = this.audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, this.audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (index == R.id.next) {
                        if (isPlayingCurrentPlaylist()) {
                            String action = this.audioService.getNextAction();
                            Intent intent = new Intent(action, null, this, this.audioService.getClass());
                            startService(intent);
                        } else if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (index == R.id.indicator_shuffle) {

                        // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string
                                    .audio_shuffle_is_on));
                        } else {

                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string
                                    .audio_shuffle_is_off));
                        }

                    } else if (index == R.id.indicator_repeat) {

                        // Clicks cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its
                        // toast.
                        Playlist.RepeatMode repeatMode = this.getRepeatMode();
                        switch (repeatMode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string
                                        .repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string
                                        .repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string
                                        .repeat_is_off));
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index from onCreateTrackContextMenu; -1 goes to the superclass.
     * Cases that break instead of returning reach the calls after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        int itemId = item.getItemId();
        if (itemId != -1) {
            // Group ids 1 to 3 equal the request codes checkPermissionAndSetRingtone expects.
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (this.ringtoneOptionEnabled) {
                        // System settings permission comes first, then storage write permission;
                        // without the first, the request waits in pendingRequestCode for
                        // onActivityResult.
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetRingtone(1, itemId);
                            return true;
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    } else {
                        return true;
                    }
                case 2:
                    if (this.notificationOptionEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetRingtone(2, itemId);
                            return true;
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    } else {
                        return true;
                    }
                case 3:
                    if (this.alarmOptionEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetRingtone(3, itemId);
                            return true;
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    } else {
                        return true;
                    }
                // Builds share text from the row's item, falls back to the app name when it is
                // empty, and sends it with ACTION_SEND as plain text.
                case 4:
                    if (this.shareOptionEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                String nowText = this.buildNowPlayingText(shareItem);
                                if (nowText.length() == 0) {
                                    String mediaTitle = AppUtils.getAppName(this, appNameId);
                                    nowText = this.getString(R.string.listening_to, mediaTitle);
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                // Only stores the item and shows the progress dialog; onPrepareDialog(3) starts
                // the fetch.
                case 6:
                    if (this.playlist != null && (audioItem = this.playlist.getItem(itemId)) != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                    return true;
                // Downloads a downloadable, non-live track and plays it afterwards. A PLAY intent
                // carrying the index, playlist id, manager prefix, title and a PendingIntent for
                // the manager's load intent is wrapped in a PendingIntent and given to the cache
                // service as the autoplay action. A bound cache service downloads directly;
                // otherwise a DOWNLOAD intent starts it.
                case 11:
                    if (this.playlist != null && (audioItem = this.playlist.getItem(itemId)) != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching and replacing earlier ones.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist playItemsList = this.playlist;
                        final String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.brarodor.acc.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
                        if (playItemsList != null) {
                            playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_ID", playItemsList.id);
                        }
                        String playListMgmPrefix = Audio459375_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_MANAGER_PREFIX", playListMgmPrefix);
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.brarodor.acc.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent = Audio459375_PlaylistManager.createLoadIntent(this, "Audio459375_playlist.json");
                        playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                // break leads to the lines after the switch, which return true.
                                break;
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brarodor.acc.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brarodor.acc.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brarodor.acc.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                                break;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Queues the download without autoplay, directly or through a DOWNLOAD intent with
                // AUTOPLAY false.
                case 12:
                    if (this.playlist != null && (audioItem = this.playlist.getItem(itemId)) != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        } else {
                            Intent downloadIntent = new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brarodor.acc.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.brarodor.acc.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null && (audioItem = this.playlist.getItem(itemId)) != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                    return true;
                // Both groups play the row.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    break;
                // Pauses only when the row is the current track of the same playlist the service
                // holds; other rows do nothing. Group 17 stops under the same rule.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean matchingPlaylists;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            matchingPlaylists = true;
                        } else {
                            matchingPlaylists = false;
                        }
                        if (matchingPlaylists) {
                            audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            String action = this.audioService.getPauseAction();
                            Intent intent = new Intent(action, null, this, this.audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean matchingPlaylists;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            matchingPlaylists = true;
                        } else {
                            matchingPlaylists = false;
                        }
                        if (matchingPlaylists) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            String action = this.audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, this.audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                // Restarts a track from zero. For the service's current track it also seeks to 0;
                // for other rows only the stored progress is reset, which needs the cache service.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean matchingPlaylists;
                        RecyclerView.Adapter adapter;
                        boolean reset = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            matchingPlaylists = true;
                        } else {
                            matchingPlaylists = false;
                        }
                        if (matchingPlaylists) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            }
                            reset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            reset = true;
                        }
                        if (reset) {
                            adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached file, directly or through a DELETE intent.
                case 19:
                    if (this.playlist != null && (audioItem = this.playlist.getItem(itemId)) != null) {

                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.brarodor.acc.AudioCache.action" +
                                    ".DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brarodor.acc.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                // Unknown groups go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            this.getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and chooses how to obtain the playlist. Restored state is read first so
     * its flags affect that choice; then, if the playlist manager is idle, an expandable list is
     * requested from the manager while a plain list is built from the resource arrays and shown at
     * once. While the manager is busy its broadcasts deliver the list later. Theme colors are
     * applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio459375_activity_title);
        // The control bar comes from a ViewStub; if inflation yields nothing, the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain the recycler, which is used without a null check; fixed size
        // lets it skip relayout of its parent when rows change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (appNameId == -1) appNameId = AppUtils.getAppNameId(this);

        // True when the track-info dialog should reappear after recreation, either because it was
        // showing or because a fetch was running.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showTrackInfo = true;
            }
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching intent may name a track to play once everything is ready.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // Skipped while the manager is loading or expanding, since its result arrives by
        // broadcast.
        if (!Audio459375_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio459375_track_types, R.array.Audio459375_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMilliseconds = 86400000L;
                // A restored track-info state loads with an age limit of 0 instead of 86400000 ms
                // (24 hours).
                if (!this.showingTrackInfo && !showTrackInfo) {
                    maxAgeMilliseconds = 86400000L;
                } else {
                    maxAgeMilliseconds = 0;
                }

                this.fetchPlaylist(maxAgeMilliseconds);

            } else {

                // Non-expandable lists are built directly from the four resource arrays, with the
                // stored modes and the class name as id.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Audio459375/playlist_886839_739462_459375";

                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio459375_track_files,
                        R.array.Audio459375_track_titles,
                        R.array.Audio459375_track_descriptions,
                        R.array.Audio459375_track_types);
                playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.playlistId = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshList();
            }
        } else {
            // A playlist load or expansion is still running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio459375_track_types, R.array.Audio459375_track_files);
                // On a fresh start the flags are computed here; on recreation the restored values
                // are kept.
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio459375_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = null;
        display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.rotation = display.getRotation();
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while the
     * information is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and discards the dialog; with no task running the
                // cancel does nothing more.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio459375.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action when enabled and keeps the refresh item only for lists that need it; a
     * spinner deferred by showRefreshProgress is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the ad into the same layout onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running metadata fetch and drops the service reference; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items; items left unhandled are offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position, then rebuilds the list through the playlist manager.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers what the service is playing when it has a track, plus its
            // shareable uri; that track may belong to another playlist. The app name is the last
            // fallback.
            case R.id.share:
                String nowText = "";
                if (audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        nowText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isShareableUrl()) {
                        if (nowText.length() > 0) {
                            nowText = nowText + " ";
                        }
                        nowText += playingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a service track the playlist's current item, if any, is described
                    // with buildNowPlayingText.
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowText = this.buildNowPlayingText(currentItem);
                }
                if (nowText.length() == 0) {
                    String mediaTitle = AppUtils.getAppName(this, this.appNameId);
                    nowText = this.getString(R.string.listening_to, mediaTitle);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowText);
                startActivity(shareIntent);
                handled = true;
                break;
            // These two set the mode but leave handled false, so the item is then offered to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    String action = this.audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configRetained = false;
    }

    /**
     * Fills dialogs before each show. Dialog 2 copies the trackInfo fields into its view, and
     * dialog 3 starts the metadata fetch for pendingItem, whose result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleTextView;
        View artistHeading;
        View artistLine;
        TextView artistTextView;
        View albumHeading;
        View albumLine;
        TextView albumTextView;
        View yearHeading;
        View yearLine;
        TextView yearTextView;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastTextView;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionTextView;
        if (id == 2) {
            // Sections are filled only while showingTrackInfo is true and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else title = this.getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                // Artist, album, year, shoutcast and description follow one pattern: heading,
                // divider line and text are shown together when the text is non-empty and hidden
                // together otherwise.
                artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                albumLine = this.trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                yearLine = this.trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description is shown;
                        // scrollTo is posted so it runs later on the UI thread, after the dialog
                        // content is set.
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // For streams the page metadata is fetched, unless this uri failed before. In that
                // case an empty TrackMetadata gives a title-only dialog.
                if (item.type.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        final ItemCallback callback = new ItemCallback(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        this.pendingTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Files go through a LoadCallback; assets are opened from the app's assets,
                    // and other uris are read by FileMetadataTask.
                    this.pendingItem = item;
                    LoadCallback loadCallback = new LoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(loadCallback);
                        this.pendingTask = assetTask;
                        try {
                            AssetFileDescriptor afd;
                            // A non-empty playlist folder is prefixed: folder "music" and uri
                            // "a.mp3" give the asset path "music/a.mp3".
                            String uri = item.uri;
                            String path = this.playlist.folder;
                            if (path != null && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            afd = this.getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException exception) {
                            // An asset that can't be opened clears the fetch state and posts
                            // ShowTrackInfoRunnable instead.
                            exception.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) this.handler.post(new ShowTrackInfoRunnable(this,
                                    item));
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(loadCallback);
                        this.pendingTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                return;
            }
            // Without a pending item a ToastErrorRunnable is posted.
            if (this.handler != null) {
                this.handler.post(new ToastErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem subMenuItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else subMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                if (subMenuItem != null) subMenuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuId;
                // Unknown repeat modes check the off entry.
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request. Codes 1, 2 and 3 set a ringtone, notification or
     * alarm sound on grant; a denial sets nothing. The pending request is cleared for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, coming back after a stop resets the ads and refreshes the list from
     * the manager's last status: EXPANDED rebuilds it and SAVED reloads the file with a 24-hour
     * limit; other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio459375_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED) this.fetchPlaylist(86400000L);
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
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and menu state under the keys onCreate reads. The scroll offset is
     * taken from the dialog view at save time, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // "LastBad7Html" is the key onCreate reads back into lastBadUrl.
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless bound or already requested, binds the cache service, and
     * registers the three local receivers if they are not registered. LocalBroadcastManager
     * delivers only broadcasts sent inside this process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.brarodor.acc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds on each start; onStop unbinds while cacheBound is true.
        this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brarodor.acc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brarodor.acc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brarodor.acc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brarodor.acc.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brarodor.acc.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brarodor.acc.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brarodor.acc.Audio459375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brarodor.acc.Audio459375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brarodor.acc.Audio459375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brarodor.acc.Audio459375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brarodor.acc.Audio459375.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls now; if the bind has not connected yet, onServiceConnected
        // refreshes them again.
        this.updateControls();
    }

    /**
     * Undoes onStart. An expandable list is saved first unless the manager is already saving or
     * expanding; then the sync task is cancelled, both services unbound, the receivers
     * unregistered and cached views dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio459375_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still in progress is unbound too, since bindRequested is set as soon as
        // bindService is called.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the control bar background unchanged; the title text color goes
     * to applyThemeColors, where -1 also means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's local broadcasts to the controls; all of them are ignored while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) return;
            AudioService.State state;
            if ("com.brarodor.acc.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.brarodor.acc.extra.STATE");
                intent.getIntExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a State name; valueOf throws on anything else.
                state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button early and resets the time so the new track
                    // starts from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updateControls restarts the one-second progress polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets the bar; the title is cleared unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after any state change so the current-row indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.brarodor.acc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brarodor.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while the service is stopped, a title other than
                // no_track is blanked rather than replaced.
                String nowPlaying = intent.getStringExtra("com.brarodor.acc.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.brarodor.acc.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String errorMessage = intent.getStringExtra("com.brarodor.acc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither the success nor the error broadcast needs handling here.
            intent.getAction();
        }
    }

    /**
     * Applies playlist manager broadcasts: a loaded or expanded list replaces the activity's
     * playlist, a missing saved file leads to expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isAttachedToService = true;
            if ("com.brarodor.acc.Audio459375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as attached unless it is missing or holds a different
                // playlist; a service with no playlist counts as attached.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isAttachedToService = false;
                }
                // Stored modes are read before the swap and override whatever modes the loaded
                // file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio459375_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService keeps the service's playing track in place; the list
                    // is then redrawn and saved back.
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isAttachedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls and the blinking label are refreshed for the new list.
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.brarodor.acc.Audio459375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.brarodor.acc.Audio459375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isAttachedToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio459375_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same handover as for a loaded list but without saving, since expandPlaylist
                    // asked the manager to save after expanding.
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isAttachedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.brarodor.acc.Audio459375.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brarodor.acc.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a STATUS that isn't a PlaylistStatus name. Only
                    // ERROR_EXPANDING needs action, which ends the refresh progress.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_SAVING:

                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING:
                            Audio459375.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entries for the playlist's tracks with files on disk and with the
     * service's playback, off the UI thread. activity must be set before execute.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio459375 activity;

        // Brings the cache entries in line with the files on disk and the player state.
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Reads the activity's fields directly from the background thread.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for its
                    // track in the matches tests below.
                    AudioItem serviceTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each track, so the cancel in onStop ends
                    // it early.
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.isSameAs(serviceTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry flagged cached loses the flag when caching is off or
                                // its file is gone. A DOWNLOADED entry without the flag gains it
                                // when the file exists, and otherwise falls back to status NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;
                                // With auto-download on, queued entries for downloadable non-live
                                // tracks are queued with the service again. Entries marked playing
                                // or streaming that are not the service's current track become
                                // STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!isPlayingPlaylist || !matches)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; in any other state it is left as it is.
                            if (isPlayingPlaylist && matches) {
                                CacheItem.Status playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED status are fixed, by
                    // the same rules as above.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
