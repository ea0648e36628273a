/*
 * Shows one fixed playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and hands playback to AudioService and downloads to AudioCacheService. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved
 * through Audio459394_PlaylistManager, whose replies arrive as local broadcasts in
 * PlaylistManagerReceiver. onStart binds both services and registers the local receivers, and
 * onStop unbinds and unregisters them, so service broadcasts reach AudioServiceReceiver only
 * between those two calls. A long press on a track opens a context menu for track info, setting
 * the track as ringtone, notification or alarm sound through permission round trips, and sharing.
 * Shuffle and repeat modes are saved in shared preferences and copied into both the activity's
 * playlist and the service's.
 */
package com.brarodor.acc;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Audio459394
    extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * List of track rows, given a PlaylistAdapter lazily by refreshList. Many methods call
     * trackList.getAdapter() without a null check on trackList, so they rely on onCreate having
     * found the recycler view.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app name resource is not yet resolved; onCreate fills it once, and the share
     * actions use it for their fallback text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Ringtone type code 1 to 3 while a permission round trip is running, or -1 for none; every
     * dialog or result path that ends the round trip resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index for the pending ringtone request, or -1; it is set and cleared together with
     * pendingRequestCode, and onActivityResult only continues when both are not -1.
     */
    private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, created on the first message; reusing it lets a new shuffle
	 * or repeat message replace the text of the one already shown.
	 */
	private Toast toast = null;

	// -1 as argument of applyTheme() means: take the color from the toolbar theme
	private int primaryColor = -536870913;
	/**
	 * Color for inactive shuffle and repeat indicators; applyTheme derives it from primaryColor
	 * through the toolbar theme, or copies primaryColor when that theme attribute does not
	 * resolve.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Background of the music controls bar, taken from the toolbar swatch when it supplies one
	 * other than -1.
	 */
	private int toolbarColor;

    /**
     * The activity's own playlist. It can be replaced by the service's instance in
     * onServiceConnected when both are the same playlist, or by the manager's loaded playlist in
     * PlaylistManagerReceiver, so code should not hold an old reference across those callbacks.
     */
    private Playlist playlist;
	private PlaylistLoader pendingLoad;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True between onServiceConnected and onStop or a disconnect; together with
     * serviceBindRequested it keeps onStart and playTrack from calling bindService a second time
     * while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

	private boolean nextBlinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so Runnables posted by showTrackInfo
     * and onPrepareDialog run on that thread rather than on a background task's thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Last text given to setTrackTitle, kept in instance state. refreshPlayerUi and
     * AudioServiceReceiver compare it with the no_track string to decide whether the title should
     * be replaced or cleared.
     */
    private String statusText;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed, and
	 * reset to -1, by refreshList or onServiceConnected, whichever first runs with both a playlist
	 * and a bound service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, track 0 is started once playlist and service are both
	 * available; onCreate starts it as false.
	 */
	private boolean autoPlayPending;

	/**
	 * Background cache reconciliation started when the cache service connects and cancelled in
	 * onStop.
	 */
	private Audio459394.CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

	/**
	 * True when the resource arrays describe a playlist that must be expanded; it selects the
	 * PlaylistManager path in onCreate, onRestart and onStop and is kept in instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh menu item while refreshNeeded is true, else null; startRefreshAnimation can only
	 * show progress once this exists.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was requested before the options menu existed, so
	 * onCreateOptionsMenu starts it; it survives recreation through instance state.
	 */
	private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean refreshNeeded;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, captured in onSaveInstanceState and re-applied after
	 * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by fillTrackInfo and saved in instance state, so a
	 * recreated activity can refill the dialog without fetching the data again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is meant to be visible; both dialog buttons and cancel set
	 * it false so it is not restored after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Track whose info is being fetched, or null. It is parcelled into instance state, and a
	 * non-null value after recreation makes onCreate treat track info as showing.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch for the track info dialog; cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL for which isNewUrl returns false, so a live stream fetch is skipped for it; volatile so
	 * a write on another thread is seen by the UI thread.
	 */
	volatile String lastBadUrl;

	/**
	 * Dialog ids passed to showDialog and removeDialog and dispatched in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. Each added menu item carries the track index as its item id, and
	 * onContextItemSelected chooses the action by group.
	 */
	private static final int RINGTONE_GROUP_MENU_ID = 1;
	private static final int NOTIFICATION_GROUP_MENU_ID = 2;
	private static final int ALARM_GROUP_MENU_ID = 3;
	private static final int SHARE_GROUP_MENU_ID = 4;
	private static final int TRACK_INFO_GROUP_MENU_ID = 6;

	/////////////////////////////////////////////////////////////////////////
	// Base Activity implementation
	/////////////////////////////////////////////////////////////////////////

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.brarodor.acc.R.string.Audio459394_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.brarodor.acc.R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A navigationBarColor of -1 leaves the controls bar background as it is; the text and icon
	 * colors are re-applied in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int navigationBarColor, int toolbarTextColor)
	{
		if (navigationBarColor != -1)
		{
			toolbarColor = navigationBarColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(com.brarodor.acc.R.id.music_controls);

			if (controlsLayout != null)
			{
                controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(toolbarTextColor);
	}

	// -- Player private methods

	private void applyTheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				Context themeContext = ThemeUtils.getThemedContext(this, themeId);
				color = ThemeUtils.getTextColor(themeContext);
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		// Starts secondaryColor from primaryColor so the indicators still get a color when no
		// toolbar theme exists.
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			Context themeContext = ThemeUtils.getThemedContext(this, themeId);
			secondaryColor = ThemeUtils.getSecondaryTextColor(themeContext, primaryColor);
		}

		// SRC_IN replaces each icon's own color with the tint while keeping its alpha shape.
		ImageView play = (ImageView)findViewById(com.brarodor.acc.R.id.play);

		if (play != null)
		{
			play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(com.brarodor.acc.R.id.pause);

		if (pause != null)
		{
			pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(com.brarodor.acc.R.id.track_title);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		TextView trackTime = (TextView)findViewById(com.brarodor.acc.R.id.time_current);

		if (trackTime != null)
		{
			trackTime.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView)findViewById(com.brarodor.acc.R.id.prev);

		if (prev != null)
		{
			prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(com.brarodor.acc.R.id.next);

		if (next != null)
		{
			next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(com.brarodor.acc.R.id.indicator_shuffle);

		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(com.brarodor.acc.R.id.indicator_repeat);

		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTotal = (TextView)findViewById(com.brarodor.acc.R.id.time_total);

		if (trackTotal != null)
		{
			trackTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Picks icon and tint for the shuffle indicator: SEQUENTIAL uses the shuffle icon in
	 * secondaryColor, SHUFFLE keeps the current icon and tints it with primaryColor, and any other
	 * value falls back to the inactive look and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(com.brarodor.acc.R.id.indicator_shuffle);

		if (button != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(com.brarodor.acc.R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}

				case SHUFFLE:
				{
					color = primaryColor;
					break;
				}

				default:
				{
					button.setImageDrawable(getResources().getDrawable(com.brarodor.acc.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Picks icon and tint for the repeat indicator: OFF shows the plain repeat icon in
	 * secondaryColor, ONE_TRACK the repeat-one icon in primaryColor, ALL_TRACKS the plain icon in
	 * primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(com.brarodor.acc.R.id.indicator_repeat);

		if (view != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:
				{
					view.setImageDrawable(getResources().getDrawable(com.brarodor.acc.R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}

				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(com.brarodor.acc.R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}

				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(com.brarodor.acc.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, com.brarodor.acc.R.attr.colorPrimary));
					color = primaryColor;
					break;
				}

				default:
				{
					view.setImageDrawable(getResources().getDrawable(com.brarodor.acc.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist, then to the service's playlist, updates
	 * the indicator, saves the mode name under PLAYLIST_MODE for getShuffleMode, and shows the
	 * message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// The service playlist is shuffled only when hasSameOrder reports a different order
			// from the activity's playlist, or when the activity has no playlist; when both hold
			// the same object, the shuffle above has already reordered it.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a following getShuffleMode call already reads
				// the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same sequence as setShuffleMode for repeat: service first, then the activity's playlist,
	 * then indicator, REPEAT_MODE preference and optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the single shared Toast is created once and
	 * its text replaced.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Makes index current in the activity's playlist and, when the adapter has that row and the
	 * service is bound, sends a PLAY intent carrying the index. If either is missing, only the
	 * current index changes and nothing plays.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			// Make sure the service plays this playlist from the start of the track

			audioService.setPlaylist(playlist);
			// Playback starts at the beginning of the track and auto-resume is turned off before
			// the intent is sent.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(this, audioService.getClass());

			intent.setAction(audioService.getPlayAction());
			intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing titleView makes refreshPlayerUi take the title from the service again,
			// because it re-reads the title whenever titleView is null.
			titleView = null;

			// Make sure service is bound so we stay in touch

			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Builds the share text for one track. With a title, the non-empty album, artist and year
	 * follow in parentheses, comma separated: title "Song", album empty, artist "Band", year
	 * "1999" gives "Song (Band, 1999)". A shareable URL is appended after a space. Without a title
	 * the URI alone is used. The result is always wrapped in the listening_to string.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = title;

					nowPlaying += " (";

					if (hasAlbum)
					{
						nowPlaying += album;

						if (hasArtist)
						{
							nowPlaying += ", " + artist;
						}

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}
				else
				{
					nowPlaying = title;
				}

				if (item.isShareableUrl())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
			else
			{
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

        return getString(com.brarodor.acc.R.string.listening_to, nowPlaying);
	}

	private void requestWriteSettingsPermission(int ringtoneType, int currentItemId)
	{
		// The ringtone type code (1 to 3) goes into pendingRequestCode and the track index into
		// pendingTrackIndex. onActivityResult and startRingtoneSetup read them back in that same
		// arrangement.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = currentItemId;

		// The same listener handles both buttons. Only OK opens the system write-settings screen
		// for this package with request code 50, which onActivityResult checks for; Cancel, any
		// other button and dismissing the dialog all clear the pending request.
		showPermissionDialog(getString(com.brarodor.acc.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(Uri.parse("package:com.brarodor.acc"));

								startActivityForResult(intent, 50);
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Builds an OK and Cancel dialog where both buttons share one click listener, which tells them
	 * apart by the which argument; the cancel listener covers dismissal with back or outside
	 * touch.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The WRITE_SETTINGS check exists from API 23 on; on older releases the permission is granted
	 * at install time, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; maxAge is in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.brarodor.acc.Audio459394.PlaylistManager.action.LOAD",
								   null, this, Audio459394_PlaylistManager.class);

		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459394_playlist.json");
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Starts a fresh expansion from the resource arrays. An empty playlist carrying the current
	 * modes, path and id is placed in the manager first; the intent then passes the resource array
	 * ids and asks for the result to be saved. The spinner started here stops on PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.brarodor.acc.Audio459394.PlaylistManager.action.EXPAND",
								   null, getApplicationContext(), Audio459394_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);

		builder.path = "Audio459394/playlist_886839_739462_459394";
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Audio459394_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILES_RES_ID", com.brarodor.acc.R.array.Audio459394_track_files);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.TITLES_RES_ID", com.brarodor.acc.R.array.Audio459394_track_titles);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.brarodor.acc.R.array.Audio459394_track_descriptions);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.brarodor.acc.R.array.Audio459394_track_types);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459394_playlist.json");
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Hands the current playlist to the manager through its static setter, not through the intent,
	 * then starts the SAVE action for the playlist file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.brarodor.acc.Audio459394.PlaylistManager.action.SAVE",
								   null, this, Audio459394_PlaylistManager.class);

		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", "Audio459394_playlist.json");

		Audio459394_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Saves the first fully visible row, the player state and the current track in the activity's
	 * own preferences, which refreshList reads back. When no row is fully visible, for example
	 * with an empty list, the position returned is -1 and 0 is stored instead.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Attaches or updates the adapter, scrolls back to the saved row, then handles a pending
	 * auto-play. An explicit autoPlayTrack wins over autoPlayPending, and either only starts when
	 * the service is stopped, or paused on a different playlist, so a paused track of this
	 * playlist is not restarted. Without playlist or service, auto-play waits for
	 * onServiceConnected.
	 */
	private void refreshList()
	{
		if (trackList == null)
		{
			return;
		}

		if (trackList.getAdapter() == null)
		{
			// The adapter is created once with this activity as click and context-menu listener;
			// later calls only swap in the current playlist.
			trackList.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist,
					com.brarodor.acc.R.layout.audio_list_row_audio459394));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (!autoPlayPending)
			{
				// Returns before clearing autoPlayPending, which is already false in this branch.
				return;
			}
			else
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing is stored. valueOf
     * throws IllegalArgumentException for a stored name that matches no constant. The playlist,
     * service and SEQUENTIAL fallbacks run only when getAudioPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
			String name = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
			String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }

            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

	/**
	 * Separate from getPreferences: this file holds the shuffle and repeat modes, while the
	 * activity's own preferences hold list position and player state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.brarodor.acc.AudioActivity", MODE_PRIVATE);
	}

	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Fills the dialog strings for one track. With stream metadata the title gets the stream title
	 * appended after two line separators, and a five-line status block is built: online or offline
	 * from streamStatus, listeners, peak, maximum and bitrate. Artist, album and year are always
	 * set to empty, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastText;

		// TrackMetadata.empty() is compared by reference, so only that instance counts as no
		// metadata.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = metadata.getStreamTitle().length() > 0
									? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
									: item.title;

			shoutcastText = new StringBuilder()
					.append(getString(metadata.streamStatus != 0
							? com.brarodor.acc.R.string.metadata_status_online
							: com.brarodor.acc.R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(com.brarodor.acc.R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(com.brarodor.acc.R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(com.brarodor.acc.R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(com.brarodor.acc.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch references at once, then posts the dialog work to the handler, because
	 * callers can be task callbacks; the posted step replaces the progress dialog with the info
	 * dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Activity overrides
	/////////////////////////////////////////////////////////////////////////

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;

		setToolbarTitle(com.brarodor.acc.R.string.Audio459394_activity_title);

        // Set up music controls

        ViewStub musicControlsStub = (ViewStub)findViewById(com.brarodor.acc.R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(com.brarodor.acc.R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflatedControls = musicControlsStub.inflate();

            if (inflatedControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up play and pause buttons

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.brarodor.acc.R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.brarodor.acc.R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(com.brarodor.acc.R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.brarodor.acc.R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.brarodor.acc.R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.brarodor.acc.R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        trackList = (android.support.v7.widget.RecyclerView)findViewById(com.brarodor.acc.R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so layout passes can skip measuring
        // it again.
        trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

        trackList.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = com.brarodor.acc.AppUtils.getAppNameId(this);
        }

		boolean showTrackInfo = false;

        // Restores the values written by onSaveInstanceState under the same keys; an in-progress
        // fetch counts as showing track info, which onCreate later uses to pick the playlist max
        // age.
        if (savedInstanceState != null)
        {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfo != null)
			{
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

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Skips starting a new load when the manager is still loading or expanding, as after a
		// rotation; its finishing broadcast reaches the receiver registered in onStart.
		if (!Audio459394_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					com.brarodor.acc.R.array.Audio459394_track_types,
					com.brarodor.acc.R.array.Audio459394_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// One day is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before
				// widening to long; when track info was showing or being fetched, 0 is passed
				// instead.
				long maxAge = !showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000 : 0L;

				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that is not expandable is built straight from the four resource
				// arrays with the saved modes, and the list is filled at once.
				Playlist.Builder builder = new Playlist.Builder(this);

				builder.path = "Audio459394/playlist_886839_739462_459394";

				Playlist.Builder resourceBuilder = builder.fromResources(this,
						com.brarodor.acc.R.array.Audio459394_track_files,
						com.brarodor.acc.R.array.Audio459394_track_titles,
						com.brarodor.acc.R.array.Audio459394_track_descriptions,
						com.brarodor.acc.R.array.Audio459394_track_types);

				resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();

				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes expandability here; after recreation the saved
				// PlaylistIsExpandable and NeedRefreshAction values are kept.
				playlistExpandable = Playlist.isExpandable(this,
						com.brarodor.acc.R.array.Audio459394_track_types,
						com.brarodor.acc.R.array.Audio459394_track_files);

				refreshNeeded = playlistExpandable;
			}

            if (Audio459394_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(com.brarodor.acc.R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

		// Theming runs last, after the controls stub has been inflated, so its views can be found
		// and tinted.
		applyTheme(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
			case DIALOG_TRACK_INFO:
			{
                trackInfoView = LayoutInflater.from(this).inflate(com.brarodor.acc.R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                       .setTitle(com.brarodor.acc.R.string.audio_context_menu_track_info)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                       .create();
			}

			// Cancelling the progress dialog cancels the fetch with interruption and removes the
			// dialog, so the next showDialog builds and prepares a new one.
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(com.brarodor.acc.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return progressDialog;
			}

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.brarodor.acc.R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenu = menu.findItem(com.brarodor.acc.R.id.share);

            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(com.brarodor.acc.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.brarodor.acc.R.id.share);
        }

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		item =  menu.findItem(com.brarodor.acc.R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
													? com.brarodor.acc.R.id.shuffle_mode_off
													: com.brarodor.acc.R.id.shuffle_mode_on;

				item = submenu.findItem(shuffleModeId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item =  menu.findItem(com.brarodor.acc.R.id.repeat_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case OFF:
					{
						repeatModeId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						repeatModeId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						repeatModeId = R.id.repeat_mode_all;
						break;
					}
				}

				item = submenu.findItem(repeatModeId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;

		Intent intent;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
                Toast.makeText(this, com.brarodor.acc.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// Saves the scroll position before replacing the playlist with a fresh expansion.
			case R.id.refresh:
			{
				saveListState();

				expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
		        if (playlist != null)
		        {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
		        else
		        {
		        	processed = false;
		        }

				break;
			}

			case R.id.repeat_mode_single:
			{
		        if (playlist != null)
		        {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
		        else
		        {
		        	processed = false;
		        }

				break;
			}

			case R.id.repeat_mode_all:
			{
		        if (playlist != null)
		        {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
		        else
		        {
		        	processed = false;
		        }

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					intent = new Intent(this, audioService.getClass());

					intent.setAction(audioService.getStopAction());

					startService(intent);
				}

				break;
			}

			// Prefers the service's now-playing text unless it is the no_track string, then
			// appends the current item's URL when shareable. Without a service track the
			// playlist's current item is used, and the app name is the last fallback.
			case R.id.share:
			{
				String listeningTo = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(com.brarodor.acc.R.string.no_track)))
					{
                        listeningTo = getString(com.brarodor.acc.R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();

					if (item2 != null && item2.isShareableUrl())
					{
						if (listeningTo.length() > 0)
						{
							listeningTo += " ";
						}

						listeningTo += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningTo = nowPlayingText(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0)
				{
                    listeningTo = getString(com.brarodor.acc.R.string.listening_to, com.brarodor.acc.AppUtils.getAppName(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);

				break;
			}

			default:
			{
				processed = false;
			}
		}

		return processed ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Only records the track and shows the progress dialog; onPrepareDialog starts the fetch
		// that fills the info dialog.
		if (groupId == TRACK_INFO_GROUP_MENU_ID)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);

				if (track != null)
				{
					track.type.isLiveStream();
					gettingTrackInfo = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		Intent intent;

		switch (groupId)
		{
			// The numbers 1, 2 and 3 name ringtone, notification and alarm; setRingtone is reached
			// only after WRITE_SETTINGS is granted here and WRITE_EXTERNAL_STORAGE in
			// startRingtoneSetup. A disabled group still consumes the click.
			case RINGTONE_GROUP_MENU_ID:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						startRingtoneSetup(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}

					return true;
				}

				return true;
			}

			case NOTIFICATION_GROUP_MENU_ID:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						startRingtoneSetup(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}

					return true;
				}

				return true;
			}

			case ALARM_GROUP_MENU_ID:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						startRingtoneSetup(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}

					return true;
				}

				return true;
			}

			case SHARE_GROUP_MENU_ID:
			{
				// Shares the selected track's text rather than the playing one; a missing track or
				// playlist shows an error toast instead.
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);

						if (track != null)
						{
							String listeningTo = nowPlayingText(track);

							if (listeningTo.length() == 0)
							{
								listeningTo = getString(com.brarodor.acc.R.string.listening_to,
										com.brarodor.acc.AppUtils.getAppName(this, appNameId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
						{
							Toast.makeText(this, com.brarodor.acc.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, com.brarodor.acc.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}

				return true;
			}

			case 11:
			{
				// Download the track, then play it
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// The PLAY intent for the service is wrapped in a PendingIntent and passed
						// with the download request so playback can start later. Each
						// PendingIntent gets a fresh request code from IdGenerator, because with
						// flags 0 an equal intent under the same request code would return an
						// existing PendingIntent with its old extras.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = track.title;

						Intent playIntent = new Intent("com.brarodor.acc.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_MANAGER_PREFIX",
								Audio459394_PlaylistManager.getPrefsKeyPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.brarodor.acc.extra.TITLE", title);
						}

						Intent loadIntent = Audio459394_PlaylistManager.createLoadIntent(this, "Audio459394_playlist.json");

						// A nested PendingIntent for reloading the playlist file travels with the
						// PLAY intent.
						playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent == null)
						{
							Toast.makeText(this, com.brarodor.acc.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the same URI and autoplay intent starts the service.
						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri, false, true, autoplayIntent);
						}
						else
						{
							intent = new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.brarodor.acc.extra.FROM_URI", track.uri);
							intent.putExtra("com.brarodor.acc.extra.AUTOPLAY", true);
							intent.putExtra("com.brarodor.acc.extra.AUTOPLAY_INTENT", autoplayIntent);

							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}

				return true;
			}

			case 12:
			{
				// Download the track
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(track.uri);
							return true;
						}

						intent = new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.brarodor.acc.extra.FROM_URI", track.uri);
						intent.putExtra("com.brarodor.acc.extra.AUTOPLAY", false);

						startService(intent);
						return true;
					}
				}

				return true;
			}

			case 13:
			{
				// Cancel the download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(itemId);

					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}

				return true;
			}

			// Both ids start the selected track from its beginning through playTrack.
			case 14:
			case 15:
			{
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16:
			{
				// Pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}

				return true;
			}

			case 17:
			{
				// Stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}

				return true;
			}

			case 18:
			{
				// Play the track from the beginning
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				return true;
			}

			// Deletes the downloaded file through the bound cache service, or through a DELETE
			// intent when it is not bound.
			case 19:
			{
				// Delete the downloaded file
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);

					if (track != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(track.uri);
							return true;
						}

						intent = new Intent("com.brarodor.acc.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.brarodor.acc.extra.FROM_URI", track.uri);

						startService(intent);
						return true;
					}
				}

				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Clean up

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;

		audioService = null;

        super.onDestroy();
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(com.brarodor.acc.R.id.contentAdLayout));
	}

	@Override
	protected void onResume()
	{
        super.onResume();
    }

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

        saveListState();

		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.brarodor.acc.R.id.scrollview);

			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio459394_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);	// one day
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		IntentFilter filter;

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService if necessary and retrieve the playlist from it

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent(this, AudioService.class);

			// The bind intent uses the START action with player type 0.
			intent.setAction("com.brarodor.acc.audio.action.START");
			intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// bindService returns true when the bind is under way; onStop only unbinds when this
		// stored result was true.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Create broadcast receivers

		if (audioServiceReceiver == null)
		{
			filter = new IntentFilter("com.brarodor.acc.broadcast.STATE_CHANGED");

			filter.addAction("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brarodor.acc.broadcast.POSITION_CHANGED");
			filter.addAction("com.brarodor.acc.broadcast.TRACK_CHANGED");
			filter.addAction("com.brarodor.acc.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			filter = new IntentFilter("com.brarodor.acc.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.brarodor.acc.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			filter = new IntentFilter("com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brarodor.acc.Audio459394.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save playlist if necessary

		if (playlistExpandable && !Audio459394_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Clean up

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested)
		{
			// unbindService also runs when only a bind request was made, since bindService was
			// already called with this connection.
			unbindService(playerConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
            broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
            broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        titleView = null;
        seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					startRingtoneSetup(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Request codes 1 to 3 are the ringtone type codes from startRingtoneSetup. The track to apply
	 * is still held in pendingTrackIndex when the result comes back.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending values are cleared after every result, including the superclass case.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView textView;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
                // Skips filling when the dialog is no longer meant to show or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                // Track name

				textView = (TextView)trackInfoView.findViewById(com.brarodor.acc.R.id.title_text);

                if (textView != null)
                {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                         ? trackInfoTitle
                                         : getString(com.brarodor.acc.R.string.track_has_no_title));
                }

				// Artist

                View artistViewLabel = trackInfoView.findViewById(com.brarodor.acc.R.id.artist_heading);
                View artistViewLine = trackInfoView.findViewById(com.brarodor.acc.R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(com.brarodor.acc.R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistViewLabel != null)
                    {
                        artistViewLabel.setVisibility(View.VISIBLE);
                    }

                    if (artistViewLine != null)
                    {
                        artistViewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
				{
                    if (artistViewLabel != null)
                    {
                        artistViewLabel.setVisibility(View.GONE);
                    }

                    if (artistViewLine != null)
                    {
                        artistViewLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

				// Album

				View albumViewLabel = trackInfoView.findViewById(com.brarodor.acc.R.id.album_heading);
                View albumViewLine = trackInfoView.findViewById(com.brarodor.acc.R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(com.brarodor.acc.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumViewLabel != null)
                    {
                        albumViewLabel.setVisibility(View.VISIBLE);
                    }

                    if (albumViewLine != null)
                    {
                        albumViewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumViewLabel != null)
                    {
                        albumViewLabel.setVisibility(View.GONE);
                    }

                    if (albumViewLine != null)
                    {
                        albumViewLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

				// Year

                View yearViewLabel = trackInfoView.findViewById(com.brarodor.acc.R.id.year_heading);
                View yearViewLine = trackInfoView.findViewById(com.brarodor.acc.R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(com.brarodor.acc.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearViewLabel != null)
                    {
                        yearViewLabel.setVisibility(View.VISIBLE);
                    }

                    if (yearViewLine != null)
                    {
                        yearViewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearViewLabel != null)
                    {
                        yearViewLabel.setVisibility(View.GONE);
                    }

                    if (yearViewLine != null)
                    {
                        yearViewLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

				// Shoutcast data and stream status

                View shoutcastLabel = trackInfoView.findViewById(com.brarodor.acc.R.id.shoutcast_heading);
                View shoutcastViewLine = trackInfoView.findViewById(com.brarodor.acc.R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(com.brarodor.acc.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastViewLine != null)
                    {
                        shoutcastViewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if (shoutcastViewLine != null)
                    {
                        shoutcastViewLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

				// Description

				View descrViewLabel = trackInfoView.findViewById(com.brarodor.acc.R.id.description_heading);
				View descrViewLine = trackInfoView.findViewById(com.brarodor.acc.R.id.description_line);

				textView = (TextView)trackInfoView.findViewById(com.brarodor.acc.R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descrViewLabel != null)
					{
						descrViewLabel.setVisibility(View.VISIBLE);
					}

					if (descrViewLine != null)
					{
						descrViewLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.brarodor.acc.R.id.scrollview);

						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the text has been laid out; it
							// happens only when a description is present.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descrViewLabel != null)
					{
						descrViewLabel.setVisibility(View.GONE);
					}

					if (descrViewLine != null)
					{
						descrViewLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem requestedTrack = gettingTrackInfo;

				if (requestedTrack != null)
				{
					// Live streams fetch the stream's status page unless the URL was the last bad
					// one, in which case the dialog opens at once with empty metadata.
					if (requestedTrack.type.isLiveStream())
					{
						// Live stream: fetch the stream status unless this URL failed last time

						if (isNewUrl(requestedTrack.uri))
						{
							gettingTrackInfo = requestedTrack;

							HtmlFetchTask.ResultListener listener = new Audio459394ResultListener(this, requestedTrack);

							HtmlFetchTask task = new HtmlFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {requestedTrack.uri});
							return;
						}

						showTrackInfo(requestedTrack, TrackMetadata.empty());
						return;
					}

					gettingTrackInfo = requestedTrack;

					InfoCallback listener = new Audio459394InfoCallback(this, requestedTrack);

					String path = requestedTrack.uri;

					// Assets are opened from the playlist folder: folder "audio" and path "a.mp3"
					// give "audio/a.mp3"; an empty or null folder uses the path alone.
					if (requestedTrack.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try
						{
							String assetsFolder = playlist.folder;
							String assetsPath = (assetsFolder == null || "".equals(assetsFolder))
														? path
														: assetsFolder + "/" + path;

							AssetFileDescriptor assetFd = getAssets().openFd(assetsPath);
							task.execute(new AssetFileDescriptor[] {assetFd});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null)
							{
								handler.post(new Audio459394ClearTrackInfoTask(this, requestedTrack));
							}
						}

						return;
					}

					// Any other track has its metadata read from its path by a FileMetadataTask.
					FileMetadataTask task = new FileMetadataTask(listener);
					trackInfoTask = task;
					task.execute(new String[] {path});
				}
				else
				{
					// With no requested track, an error toast is posted instead.
					if (handler != null)
					{
						handler.post(new Audio459394ErrorToastTask(this));
					}
				}

				break;
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// PlaylistAdapter.ItemClickListener interface
	/////////////////////////////////////////////////////////////////////////

	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indices are ignored, so only valid row clicks reach playTrack.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
	}

	/////////////////////////////////////////////////////////////////////////
	// PlaylistAdapter.ContextMenuListener interface
	/////////////////////////////////////////////////////////////////////////

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
	{
		// Builds the long-press menu for one row. Each item gets the row index as its item id and
		// an action group id that onContextItemSelected dispatches on; the ringtone item also
		// needs a device with telephony.
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(TRACK_INFO_GROUP_MENU_ID, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(com.brarodor.acc.R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhone())
		{
			contextMenu.add(RINGTONE_GROUP_MENU_ID, index, 0, com.brarodor.acc.R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			contextMenu.add(NOTIFICATION_GROUP_MENU_ID, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			contextMenu.add(ALARM_GROUP_MENU_ID, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			contextMenu.add(SHARE_GROUP_MENU_ID, index, 0, R.string.audio_context_menu_share);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// View.OnClickListener implementation
	/////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v)
	{
		Intent intent;

		if (v != null)
		{
			int id = v.getId();

			if (id == com.brarodor.acc.R.id.play)
			{
				if (audioService != null)
				{
					// Make sure the service plays this playlist before asking it to start

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(this, audioService.getClass());
					intent.setAction(audioService.getPlayAction());
					intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);

					startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
			}
			else if (id == com.brarodor.acc.R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getPauseAction());
                    startService(intent);
                }

            }
            else if (id == com.brarodor.acc.R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getStopAction());
                    startService(intent);
                }
            }
            else if (id == com.brarodor.acc.R.id.prev)
			{
				// If not playing this playlist, just move to the previous track; otherwise
				// let the service take care of it

				if (isPlayingThisPlaylist())
				{
					intent = new Intent(this, audioService.getClass());
					intent.setAction(audioService.getPreviousAction());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, com.brarodor.acc.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == com.brarodor.acc.R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(this, audioService.getClass());
					intent.setAction(audioService.getNextAction());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, com.brarodor.acc.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
            else if (id == com.brarodor.acc.R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.brarodor.acc.R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.brarodor.acc.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.brarodor.acc.R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // message for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
				    {
					    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					    break;
				    }
                }
            }
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Private methods
	/////////////////////////////////////////////////////////////////////////

	private void startRingtoneSetup(final int ringtoneType, int currentItemId)
	{
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = currentItemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
																						!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(com.brarodor.acc.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio459394.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}

									default:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio459394.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
				case 1:
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

                case 3:
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Syncs seek bar, times, title and play/pause buttons with the service. It only shows live
	 * values while the service plays this playlist; otherwise it disables the seek bar, shows 0:00
	 * and the no_track title, stops blinking and redraws the rows. It returns early when the seek
	 * bar is absent.
	 */
	private void refreshPlayerUi()
	{
		String time;

		int position;
		int duration;

		seekBar = (SeekBar)findViewById(com.brarodor.acc.R.id.seekbar);

		if (seekBar == null)
		{
			return;
		}

		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				// The seek bar range is the track duration, so seek bar progress and service
				// positions use the same units.
				duration = audioService.getDuration();

				seekBar.setMax(duration);

				// The title is replaced only when no view is cached, no text is recorded, or the
				// no_track string is showing, so an error or metadata title set by a broadcast is
				// kept.
				if (titleView == null || statusText == null || statusText.equals(getString(com.brarodor.acc.R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				position = audioService.getCurrentPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					time = TimeFormat.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					time = "0:00";
				}

				setCurrentTimeText(time);

				duration = audioService.getDuration();

				time = duration != -1
										? TimeFormat.format(duration)
										: "0:00";

				setTotalTimeText(time);

				// Starts the once-per-second progress updates, which keep re-posting themselves
				// while playback continues.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only changes made by the user seek the service; changes made in code are
					// ignored, and the time text follows the thumb either way.
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
			});

			boolean isPlaying = audioService.isPlaying();

			updatePlayPauseButtons(isPlaying);
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			time = "0:00";

			setCurrentTimeText(time);
			setTotalTimeText(time);
			setTrackTitle(getString(com.brarodor.acc.R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = trackList.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int id;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}

            case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(id);
	}

	/**
	 * Checks that external storage is mounted, the index is valid, the track is not a live stream,
	 * and a ringtone is only set on a device with telephony, then passes the item, playlist folder
	 * and type to SetRingtoneService. Each failure shows a toast naming the sound type.
	 */
	private void setRingtone(int itemId, int ringtoneType)
	{
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else
				{
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, com.brarodor.acc.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brarodor.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				}
			}
			else
			{
				Toast.makeText(this, com.brarodor.acc.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, com.brarodor.acc.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

    private boolean hasPhone()
	{
		// A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
		// disables the ringtone item.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackTitle(String title)
	{
        // The text is recorded even if the view is absent, so it still goes into instance state.
        statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(com.brarodor.acc.R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(com.brarodor.acc.R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(com.brarodor.acc.R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Show the pause button only while this playlist is playing, else the play button

		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(com.brarodor.acc.R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(com.brarodor.acc.R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void startRefreshAnimation()
	{
		// Replaces the refresh item's view with an indeterminate progress layout.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		}
		else
		{
			// Start it once the menu item exists
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressWhenReady = false;
	}

	private void stopBlinking()
	{
		// Makes the time visible again, because the blinker can stop while the view is INVISIBLE.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when a bound service's playlist is the same playlist as this activity's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/////////////////////////////////////////////////////////////////////////
	// PlaylistManagerReceiver class
	/////////////////////////////////////////////////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles manager results. LOADED and EXPANDED replace the playlist with the
			// manager's, override its modes with the saved ones, sync with the service and refresh
			// the list; LOADED also saves and refreshes the controls, EXPANDED stops the spinner.
			// NOT_LOADED falls back to an expansion.
			final String action = intent.getAction();

			if ("com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: true when the service has no playlist
				// or already plays this one.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio459394_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					expandAndSyncPlaylist();

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.State.Paused && blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio459394_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					expandAndSyncPlaylist();

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.brarodor.acc.Audio459394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brarodor.acc.Audio459394.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.brarodor.acc.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws IllegalArgumentException when the status string matches no
					// PlaylistStatus; only expansion errors stop the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}

		// Takes the current track and player state over from the service's playlist,
		// then hands the new playlist to the service
		private void expandAndSyncPlaylist()
		{
			// When the service plays another playlist, this returns before handing over. Otherwise
			// the current index is taken from the service playlist, or re-found in the new one by
			// item and then by URI when that index does not match the service's current item.
			// Example: service item at index 4 of the old order found at index 7 of the new one
			// makes 7 current.
			Playlist newPlaylist = Audio459394.this.playlist;

			if (audioService != null && newPlaylist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null)
				{
					Playlist.validate();

					if (!servicePlaylist.isIdenticalTo(Audio459394.this.playlist))
					{
						if (!servicePlaylist.isSamePlaylist(newPlaylist))
						{
							return;
						}

						int currentIndex = servicePlaylist.getCurrentIndex();

						if (currentIndex == -1
								|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
										audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();

							if (currentItem != null)
							{
								currentIndex = newPlaylist.indexOf(currentItem);

								if (currentIndex == -1)
								{
									currentIndex = newPlaylist.indexOfUri(currentItem.uri);
								}
							}
							else
							{
								currentIndex = -1;
							}
						}

						if (newPlaylist.isValidIndex(currentIndex))
						{
							newPlaylist.setCurrentIndex(currentIndex);
						}
					}

					// The player state is copied even when the service holds the identical
					// playlist, so list rows show the live state.
					newPlaylist.playerState = audioService.getState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// SetRingtoneReceiver class
	/////////////////////////////////////////////////////////////////////////

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both result actions are received and take no further action.
			String action = intent.getAction();

			if ("com.brarodor.acc.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.brarodor.acc.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// AudioCacheServiceReceiver class
	/////////////////////////////////////////////////////////////////////////

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// AudioServiceReceiver class
	/////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignores every broadcast while the service plays another playlist, so the controls
			// only follow this playlist.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			// A change in the service playback state

			if ("com.brarodor.acc.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.brarodor.acc.extra.STATE");
				intent.getIntExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);

				// valueOf requires the STATE extra to name an AudioService.State constant.
				AudioService.State state = AudioService.State.valueOf(stateString);

				switch (state)
				{
					// Preparing shows the service title and the pause button and resets progress
					// to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
					{
						// Playing re-reads duration and position and restarts the once-per-second
						// progress updates.
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					}

					// Paused makes the current time blink until playback resumes or stops.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(com.brarodor.acc.R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopBlinking();

						// A stopped track clears its title unless the no_track string is already
						// showing.
						if (statusText != null && !statusText.equals(getString(com.brarodor.acc.R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
				}

				// Rows are redrawn after every state change so each shows its new status.
				RecyclerView.Adapter adapter = trackList.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			// Seek position changed in service

			else if ("com.brarodor.acc.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.brarodor.acc.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}

			// "Now playing" text has changed due to metadata refresh

			else if ("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.brarodor.acc.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track string; while stopped, a real title already
				// showing is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(com.brarodor.acc.R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(com.brarodor.acc.R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}

			// Audio player has switched to a different track

			else if ("com.brarodor.acc.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			// Error

			else if ("com.brarodor.acc.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.brarodor.acc.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// CacheSyncTask class
	/////////////////////////////////////////////////////////////////////////

	@SuppressLint("StaticFieldLeak")
	final class CacheSyncTask extends AsyncTask
	{
		Audio459394 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean dataSetChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// If the audio service is bound, also sync the state of the track it plays

				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, each track here is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentlyPlayingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentlyPlayingItem);

							if (activity.audioCacheService.isItemDownloaded(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A cached record whose file is missing, or any cached record
								// while caching is disabled, loses its cached flag.
								if (cacheItem.cached)
								{
									boolean itemExists = false;

									if (cacheEnabled)
									{
										if (activity.audioCacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
												itemExists = new File(path).exists();
											}
										}
									}

									if (!itemExists)
									{
										activity.audioCacheService.setItemFlag(url, false);
										dataSetChanged = true;
									}
								}
								else
								{
									// A DOWNLOADED record without the flag gets the flag when its
									// file exists, otherwise its status goes back to NONE.
									if (cacheItem.status == CacheItem.Status.DOWNLOADED)
									{
										boolean itemExists = false;

										if (cacheEnabled)
										{
											if (activity.audioCacheService != null)
											{
												if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
												{
													String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
													itemExists = new File(path).exists();
												}
											}
										}

										if (itemExists)
										{
											activity.audioCacheService.setItemFlag(url, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
										}

										dataSetChanged = true;
									}
								}

								CacheItem.Status status = cacheItem.status;

								// If download queued, make sure the download is queued

								if (autoDownloadEnabled && status == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}

								// A track marked as playing that is no longer playing gets stopped

								else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
								{
									// A track still marked playing or streaming that is no longer
									// the service's current track in this playlist is set to
									// STOPPED.
									if (!playingThis || !isCurrent)
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
										dataSetChanged = true;
									}
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingThis && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
									}

									dataSetChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
									dataSetChanged = true;
								}
							}
						}
					}
				}

				// Else just sync download states

				else
				{
					// Without a bound player service only the file checks run, with the same rules
					// as above.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;

							if (activity.audioCacheService.isItemDownloaded(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.cached)
								{
									boolean itemExists = false;

									if (cacheEnabled)
									{
										if (activity.audioCacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
												itemExists = new File(path).exists();
											}
										}
									}

									if (!itemExists)
									{
										activity.audioCacheService.setItemFlag(url, false);
										dataSetChanged = true;
									}
								}
								else
								{
									if (cacheItem.status == CacheItem.Status.DOWNLOADED)
									{
										boolean itemExists = false;

										if (cacheEnabled)
										{
											if (activity.audioCacheService != null)
											{
												if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
												{
													String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
													itemExists = new File(path).exists();
												}
											}
										}

										if (itemExists)
										{
											activity.audioCacheService.setItemFlag(url, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
										}

										dataSetChanged = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(dataSetChanged);
		}

		/**
		 * Runs on the UI thread and redraws the rows only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(final Object object)
		{
			Boolean dataSetChanged = (Boolean)object;

			if (!isCancelled() && dataSetChanged && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Service connections and Runnables
	/////////////////////////////////////////////////////////////////////////

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Stores the service, refreshes the controls, then aligns playlists: an empty service gets
		// this playlist, while a service holding the same playlist has its instance adopted, so
		// activity and service share one object. Pending auto-play then starts.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get reference to service

			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			serviceBound = true;

			// Service is bound, refresh UI

			refreshPlayerUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.State.Paused && blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get reference to service

			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			cacheBound = true;

			// Open and load cache

			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.loadCache("Audio459394_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio459394.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoad = null;
		}
	};

	// Toggles the visibility of the current time view
	private Blinker blinker = new Blinker(new Runnable()
	{
		// Each run flips nextBlinkVisible, so successive runs alternate hidden and shown. The first
		// run hides the view, because nextBlinkVisible starts false.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(nextBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				nextBlinkVisible = !nextBlinkVisible;
			}
		}
	});

    private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
		    }
        }
    };
}
