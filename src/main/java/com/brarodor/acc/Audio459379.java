/*
 * An activity that lists one fixed playlist of audio tracks, plays them through a bound
 * AudioService, and keeps a bound AudioCacheService in step with what is played or downloaded. The
 * playlist is either built straight from resource arrays or, when those arrays need expanding,
 * loaded, expanded and saved by Audio459379_PlaylistManager, which answers with local broadcasts
 * that PlaylistManagerReceiver merges into the service through syncServicePlaylist. Player state
 * arrives through AudioServiceReceiver broadcasts and a once-a-second progress poller, and both
 * drive the seek bar, time labels, title and play/pause buttons. Row context menus carry the row
 * position as item id and the action as group id; ringtone actions pass through a write-settings
 * step and a storage-permission step, with the request parked in the pending fields between
 * callbacks. Shuffle and repeat modes live in private shared preferences. Services are bound and
 * receivers registered in onStart and released in onStop.
 */
package com.brarodor.acc;

import android.app.Activity;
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
import android.graphics.PorterDuff.Mode;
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
 * Serves as the click listener for the control bar and as the row-selection and context-menu
 * listener of PlaylistAdapter; refreshAdapter passes this activity for all three roles when it
 * builds the adapter.
 */
public class Audio459379 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Held statically so every instance shares one checker; isParentReachable asks it about this
	 * activity with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The body is empty and super is not called, so no leave-hint handling of the superclass runs
	 * for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio459379_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * -1 means the name id has not been looked up yet; onCreate fills it once from AppUtils, and
	 * both share paths use it for the fallback text that names the app.
	 */
	int appNameId = -1;
	/**
	 * Set only from onToolbarSwatchReady when a swatch colour arrives, and then painted onto the
	 * music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Starting values only; applyThemeColors overwrites both at the end of onCreate and again
	 * whenever a toolbar swatch arrives.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification sound, 3
	 * alarm sound, 4 share) and its item id is the row position, which onContextItemSelected reads
	 * back. A position the playlist rejects, or a null playlist, leaves the menu without any
	 * entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				// With no item at a valid index, a generic header is shown, and the track-info
				// entry is left out since there is nothing to describe.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The phone-ringtone entry also needs a telephony-capable device; notification and
			// alarm sounds depend on their flags alone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Texts the track-info dialog shows. showTrackInfo fills them, onPrepareDialog copies them
	 * into the views, and onSaveInstanceState and onCreate carry them across recreation so a
	 * dialog open at rotation reappears with the same content.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoStatus, trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog; read from the view when state is saved and reapplied by
	 * a posted scrollTo after the description text is laid out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True from the moment showTrackInfo posts the dialog until OK or cancel; when restored as
	 * true, onCreate loads the playlist with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose details are being fetched. It is set before the progress dialog is shown,
	 * read by onPrepareDialog to start the fetch, cleared once a result arrives or the fetch is
	 * cancelled, and saved as a parcelable so a fetch in progress restarts after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so the progress dialog's cancel and onDestroy can stop the running fetch with
	 * cancel(true).
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * volatile makes writes visible across threads. A live stream whose URI equals this value
	 * skips the network fetch in onPrepareDialog and shows title-only info; the value is saved and
	 * restored with the instance state.
	 */
	volatile String trackInfoLastBadUrl;

	/**
	 * Set from the return value of bindService in onStart and by the connection callbacks; onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Reconciliation task started once the cache service connects; onStop cancels it.
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * Builds the share text for one item. With a title, optional album, artist and year follow in
	 * parentheses, comma-separated in that order; for title "Song", album "A" and year "1999" this
	 * gives "Song (A, 1999)". A shareable URL is then appended after a space. With no title the
	 * URI alone is used, and a null item gives an empty name. The result is always wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String trackName = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				trackName = item.title;
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackName += " (";
					if (hasAlbum) {
						trackName += album;
						if (hasArtist) {
							trackName += ", " + artist;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					}
					else if (hasArtist) {
						trackName += artist;
						if (hasYear) {
							trackName += ", " + year;
						}
					}
					else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				// The URL is appended only in the titled branch; an untitled item already shows
				// its URI as the name.
				if (item.isShareableUrl()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				trackName = item.uri;
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Negative positions are dropped so a row that no longer maps to the list cannot start
	 * playback.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * A ringtone request parked across asynchronous dialogs, the system settings screen and the
	 * permission prompt. -1 in either field means nothing is pending; each outcome path resets
	 * both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * These codes double as ringtone kinds: setRingtoneWithPermission passes the kind as the
	 * requestCode, and onRequestPermissionsResult maps the code back to a RingtoneManager type.
	 */
	private static final int PERMISSION_FOR_RINGTONE = 1,
			PERMISSION_FOR_NOTIFICATION = 2, PERMISSION_FOR_ALARM = 3;

	/**
	 * Request code for the write-settings screen, kept apart from 1 to 3 so onActivityResult can
	 * recognise its own result.
	 */
	private static final int PERMISSION_FOR_WRITE_SETTINGS = 50;

	/**
	 * Feature switches; all start true. They decide which context-menu entries are added and
	 * whether the matching selections act, and shareMenuVisible decides whether the toolbar share
	 * action is kept.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * The pending fields are written first because the rationale dialog and
	 * onRequestPermissionsResult read them later, not the arguments. Three outcomes follow: with
	 * storage permission already granted the ringtone is set at once and the pending pair cleared;
	 * after an earlier denial a rationale dialog comes first; otherwise the system prompt is shown
	 * directly.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation if permission has been denied previously?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// The request code is pendingRingtoneType, which holds the
										// same kind passed in, so onRequestPermissionsResult can
										// tell which sound to set.
										ActivityCompat.requestPermissions(Audio459379.this,
												new String[]{
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									// Cancel or any other button abandons the request, so a later
									// permission result cannot act on a stale track.
									default: {
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
				// onRequestPermissionsResult will be called with ringtoneType as requestCode
			}
		}
		else {
			// Permission has already been granted
			switch (ringtoneType) {
				// Maps the request kind to the RingtoneManager type; the pending fields are
				// cleared below because nothing is left waiting.
				case PERMISSION_FOR_RINGTONE: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_FOR_NOTIFICATION: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_FOR_ALARM: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * True only for a non-null URL that differs from the last bad one; a null URL gives false,
	 * which sends a live stream straight to title-only info.
	 */
	private boolean isUrlChanged(String newUrl) {
		return newUrl != null && !newUrl.equals(trackInfoLastBadUrl);
	}

	/**
	 * May be called from a fetch callback, so all dialog work is posted to uiHandler, which runs
	 * it on the main thread. The task and item are cleared at once, so a later cancel of the
	 * progress dialog finds no task to stop. The runnable then closes the progress dialog, fills
	 * the info fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String status;
					// Both null and the shared empty metadata object give the title-only branch;
					// the check is by reference against TrackMetadata.empty().
					if (info != null && info != TrackMetadata.empty()) {
						String sep = System.getProperty("line.separator");
						// When a stream title exists it goes below the item title after a blank
						// line, for example "Radio" + sep + sep + "Now on air"; otherwise the item
						// title stands alone.
						trackInfoTitle = info.getStreamTitle().length() > 0
								? item.title + sep + sep + info.getStreamTitle() : item.title;
						// A non-zero streamStatus picks the online label; each later line adds one
						// counter formatted by its string resource, separated by the platform line
						// separator.
						status = getString(info.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ sep
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ sep
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ sep
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ sep
								+ getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						status = "";
					}
					trackInfoStatus = status;
					// This path does not supply artist, album or year, so they are emptied; empty
					// fields make onPrepareDialog hide their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isUrlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Managed dialogs are built once per id and reused; contents are refreshed in onPrepareDialog
	 * each time the dialog is shown. The inflated info view is kept in a field so onPrepareDialog
	 * can fill it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both OK and back clear the flag, so the info dialog is not
								// rebuilt after the next recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch with interruption, drops the
				// pending item, and removes the dialog so the next request builds a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

				});
				return dialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * For the info dialog, each of five sections (artist, album, year, stream status, description)
	 * shows its heading, divider and text when its field is non-empty and hides all three
	 * otherwise. For the progress dialog this is where the fetch starts, so it starts each time
	 * that dialog is shown, including after recreation when trackInfoItem was restored.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title placeholder instead
					// of a blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
				if (trackInfoStatus != null && trackInfoStatus.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoStatus);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
						// scrolling earlier would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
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
				return;
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// With no item there is nothing to fetch, and an error toast is posted instead.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live streams use HtmlFetchTask. A stream whose URI is trackInfoLastBadUrl
					// skips the fetch and shows empty info at once.
					if (isUrlChanged(item.uri)) {
						trackInfoItem = item;
						HtmlFetchTask task = new HtmlFetchTask(new Audio459379ResultListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// A repeat of the last bad URL skips the network and reuses the empty-metadata
					// path, which shows the title and description only.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				trackInfoItem = item;
				InfoCallback listener = new Audio459379InfoCallback(this, item);
				// Asset tracks are opened from the APK assets. The path is folder + "/" + uri when
				// the playlist has a non-empty folder; folder "tracks" with uri "a.mp3" gives
				// "tracks/a.mp3". If openFd throws, the fetch is abandoned and a clearing task is
				// posted.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						String assetPath = folder != null && !"".equals(folder)
								? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Audio459379ClearTrackInfoTask(this, item));
						}
						return;
					}
				}
				// Every remaining item type is read by FileMetadataTask from its URI string, with
				// the same callback as assets.
				FileMetadataTask task = new FileMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			if (uiHandler != null) {
				uiHandler.post(new Audio459379ErrorToastTask(this));
			}
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes; the list scroll index and player
	 * state go to getPreferences instead.
	 */
	private static final String PREF_NAME = "com.brarodor.acc.AudioActivity";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	private SharedPreferences getActivityPrefs() {
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode, defaulting to OFF. Enum valueOf never returns null and throws on an
	 * unknown stored name, so the fallbacks to the playlist, the service and OFF are reached only
	 * when getSharedPreferences yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getActivityPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
					Playlist.RepeatMode.OFF.name()));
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
	 * Pushes the new mode to the service and the local playlist, retints the indicator, then
	 * persists it with commit, which writes synchronously. A null or empty toast shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, newRepeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getActivityPrefs();
		Playlist.ShuffleMode playlistMode = null;
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(PLAYLIST_MODE_PREF,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
	 * reshuffled only when there is no local playlist or hasSameOrder reports a different order
	 * from the local one, so a list already in the local order is left as it is.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, playlistMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it active; any other mode resets the icon and tints
	 * it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleIndicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default: {
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK gets its own icon; ALL_TRACKS and OFF share the plain repeat icon and are told
	 * apart only by the active or inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.resolveColor(this,
									R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, Mode.SRC_IN);
					break;
				case OFF:
				default: {
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the age limit in
	 * milliseconds. The reply arrives later as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, Audio459379.this,
				Audio459379_PlaylistManager.class);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping it on the track already playing.
	 * Callers assign loadedPlaylist to the playlist field before calling, so the identity check
	 * compares the service's list with that new list. A service list for a different playlist is
	 * left untouched. Example: if the service was on index 3 and that track now sits at index 5,
	 * the loaded list's current index becomes 5.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// If the playlist we were playing is in the new playlist and the
					// track at the current position is different from the track we
					// were playing before, move the current position to that track
					int oldTrackPosition = servicePlaylist.getCurrentIndex();
					// The old index is trusted only while the track there is still the one the
					// service is playing; otherwise the track is searched by item, then by URI
					// alone. With no current item the index becomes -1, and isValidIndex rejects
					// it, so the loaded list keeps its own position.
					if (oldTrackPosition == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(oldTrackPosition),
							audioService.getCurrentItem())) {
						// If the playlist position is no longer valid or if the track
						// at that position is different, try to find a track with the
						// same title and source URI
						AudioItem oldTrack = audioService.getCurrentItem();
						if (oldTrack != null) {
							oldTrackPosition = loadedPlaylist.indexOf(oldTrack);
							if (oldTrackPosition == -1) {
								oldTrackPosition = loadedPlaylist.indexOfUri(oldTrack.uri);
							}
						}
						else {
							oldTrackPosition = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(oldTrackPosition)) {
						loadedPlaylist.setCurrentIndex(oldTrackPosition);
					}
				}
				// The loaded list takes over the service's state before it is handed over, and
				// startPosition is reset to the beginning.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Receives the playlist manager's replies. Loaded and expanded lists replace the current one,
	 * take the persisted modes, are synced into the service and shown; not loaded triggers an
	 * expand; errors stop the refresh spinner when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brarodor.acc.Audio459379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, against the old list. It is true when
				// a service is bound and either holds no playlist or holds this same playlist; no
				// service, or a service playing another playlist, gives false.
				boolean updateService = !(audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read from preferences before the swap so the new list inherits what
				// the user chose, not what the file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio459379_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back so the merged modes persist; the expanded
					// branch below skips this because expandPlaylist already asks the manager to
					// save after expanding.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					// If paused, show the blinker
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.brarodor.acc.Audio459379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so one is built from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.brarodor.acc.Audio459379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio459379_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not a list was delivered.
				stopRefreshAnimation();
			}
			else if ("com.brarodor.acc.Audio459379.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.brarodor.acc.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name; of the three handled statuses only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}

						case ERROR_SAVING: {
							break;
						}

						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brarodor.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brarodor.acc.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the player's broadcasts only while the service plays this playlist, so another
	 * screen's playback does not disturb this one. State changes update buttons, seek bar and
	 * blinker; position changes move the seek bar; text changes update the title; errors replace
	 * the title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.brarodor.acc.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.brarodor.acc.extra.STATE");
				int typeInt = intent.getIntExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
				AudioService.State state =
						AudioService.State.valueOf(stateString);
				switch (state) {
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}

					// A paused player makes the current-time label blink until playback resumes or
					// stops.
					case Paused: {
						updatePlayPauseButtons(false);

						// If paused, show the blinker
						if (blinker != null) {
							blinker.start();
						}
						break;
					}

					case Stopped: {
						// onStop drops the cached seek bar, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// On stop the title is cleared unless it already shows the no_track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Preparing: {
						if (audioService != null) {
							// While preparing, the title comes straight from the service so the
							// new track name shows before playback starts.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
				}
				// Refresh highlighted item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brarodor.acc.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra(
							"com.brarodor.acc.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormat.format(newPosition));
				}
			}
			else if ("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra(
						"com.brarodor.acc.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped and the title is not no_track, which keeps a stopped player from showing
				// old track text.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.brarodor.acc.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra(
						"com.brarodor.acc.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setTrackTitle(errorString);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;

	/**
	 * One Toast is created lazily and reused, so rapid shuffle or repeat taps replace its text
	 * instead of queueing several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button argument;
	 * back or touching outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener grantListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, grantListener)
				.setNegativeButton(android.R.string.cancel, grantListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Set only by playerConnection and cleared in onDestroy; most callers check it for null
	 * because binding is asynchronous.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService is called and cleared in onStop, so onStart and playTrack do not
	 * issue a second bind while the first is still connecting.
	 */
	private boolean serviceBinding = false;
	/**
	 * On connect, the binder's service reference is unwrapped, the UI refreshed, and the two
	 * playlists reconciled: an empty service list receives this one, while a service already
	 * holding the same playlist lends its instance to this screen and the adapter, so both share
	 * one current index. Then a pending auto-play track, or a pending resume from index 0, is
	 * started once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// get() may give null, so the code below checks audioService before use.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// autoPlayTrack comes from the launching intent; it is consumed here once and
				// reset to -1 so a reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				}
				else if (resumePending) {
					playTrack(0);
					resumePending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private PlaylistLoader playlistLoader;
	/**
	 * On connect, the cache file is opened and its index loaded before PlaylistCacheTask starts,
	 * because the task queries cache entries for every row. The owner is set before execute since
	 * doInBackground reads it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.loadCache(CACHE_INDEX_FILENAME_AUDIO);
			cacheTask = new PlaylistCacheTask();
			cacheTask.owner = Audio459379.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	private PlayerType podcastPlayMode = PlayerType.STREAM;

	/**
	 * Each tick toggles the current-time label between visible and invisible, which makes it blink
	 * while paused; stopTitleBlink stops the blinker and leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * The list this screen shows; it is replaced by loaded or expanded lists and may be swapped
	 * for the service's own instance when the service connects.
	 */
	private Playlist playlist;
	/**
	 * Builder path identifying this list, the JSON file the manager loads and saves, and the cache
	 * index file read on cache connection.
	 */
	private static final String PLAYLIST_ID =
			"Audio459379/playlist_886839_739462_459379";
	private static final String PLAYLIST_FILENAME =
			"Audio459379_playlist.json";
	private static final String CACHE_INDEX_FILENAME_AUDIO =
			"Audio459379_cache.dat";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Pending playback: a row index from the launching intent, or -1 for none; resumePending asks
	 * for index 0 instead. Both are consumed either by refreshAdapter or by onServiceConnected,
	 * whichever finds the service ready.
	 */
	private int autoPlayTrack = -1;
	private boolean resumePending;

	/**
	 * playlistExpandable marks lists that the manager must build; needRefreshAction keeps the
	 * refresh menu item; progressRunning records a spinner requested before the menu existed. All
	 * three are saved in the instance state.
	 */
	private boolean playlistExpandable, needRefreshAction, retainingInstance,
			progressRunning;

	/**
	 * Mirrors the title view's text; comparing it with no_track decides whether later updates may
	 * overwrite it.
	 */
	private String statusText;

	/**
	 * Before the options menu is built there is no item to animate, so the request is only
	 * recorded in progressRunning and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressRunning = false;
		}
		else {
			progressRunning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressRunning = false;
	}

	/**
	 * True only when a service is bound, a playlist exists, and the service's playlist is this
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Moves the seek bar and current time once a second. It reschedules itself on the seek bar
	 * only while the service reports playing, so pausing or stopping ends the loop; a position of
	 * -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Play and pause are mutually exclusive: pause shows only when the caller reports playing and
	 * the service plays this playlist, otherwise play shows. Buttons are looked up lazily because
	 * onCreate may run before the controls exist.
	 */
	private void updatePlayPauseButtons(boolean isReadyOrPlaying) {
		boolean isPlaying = (isReadyOrPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Needs the time view already found; if it has not been looked up yet, the blinker is left as
	 * it is.
	 */
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons still see the
	 * intended text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the local current index, then starts the row only when the adapter has an item there
	 * and the service is bound: the service gets this playlist from position 0 without
	 * auto-resume, and a play intent carries the index. If the service is not bound yet, the same
	 * intent is used to bind. The cached title view is dropped so refreshPlaybackUi rewrites the
	 * title.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio459379.this,
					audioService.getClass());
			intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// serviceBinding stops onStart from binding a second time.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Two outcomes. When the service is not playing this playlist, the seek bar is disabled and
	 * everything reset to "0:00" and no_track. Otherwise the seek bar is enabled, sized to the
	 * track duration, positioned, both time labels set, the poller started while playing, and a
	 * seek listener attached.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no title view is cached, nothing was set,
					// or it still reads no_track, so a message set by a broadcast stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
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
					// A duration of -1 shows "0:00" rather than a negative time.
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Dragging seeks the service only while it plays this playlist; otherwise only the
				// time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
					                              boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Null while the menu is not built or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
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
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for lists that the manager expands; a spinner requested
		// before this point is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
	 * stored preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(menuItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The menu item id carries the list position, and the group id selects the action. Both are
	 * set in onCreateTrackContextMenu. Any id of -1, or an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();

		// Zero means no ringtone action; cases 1 to 3 set the request kind and the permission
		// steps run after the switch.
		int permissionRequest = 0;
		boolean logEvent = false;
		switch (groupId) {
			case 1: {
				if (ringtoneEnabled) {
					permissionRequest = PERMISSION_FOR_RINGTONE;
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					permissionRequest = PERMISSION_FOR_NOTIFICATION;
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					permissionRequest = PERMISSION_FOR_ALARM;
				}
				break;
			}
			// Only parks the item and shows the progress dialog; onPrepareDialog starts the actual
			// fetch.
			case 6: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Shares describeItem's text as plain text through the system chooser; a missing item
			// or playlist shows an error toast instead.
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String subject = describeItem(item);
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to,
										AppUtils.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Queues a download and plays it when done. A play intent for AudioService carries
			// index, playlist id, manager prefix, title and a PendingIntent that reloads the
			// playlist; it is wrapped in a PendingIntent whose request code is a fresh id, so each
			// request gets its own PendingIntent. The cache service receives it directly, or
			// through a DOWNLOAD intent when not bound. A null PendingIntent shows an error and
			// returns.
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.type.isLiveStream()) {
						// If current item is a downloadable podcast
						// episode, add it to the download queue and play
						// it when the download is complete
						int batchId = IdGenerator.nextId();
						Playlist playlistCopy = playlist;
						String titleCopy = item.title;

						Intent playIntent = new Intent(
								"com.brarodor.acc.audio.action.PLAY", null,
								Audio459379.this, AudioService.class);
						playIntent.putExtra("com.brarodor.acc.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null) {
							playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_ID",
									playlistCopy.id);
						}
						playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_MANAGER_PREFIX",
								Audio459379_PlaylistManager.getActionPrefix());
						if (titleCopy != null && !titleCopy.isEmpty()) {
							playIntent.putExtra("com.brarodor.acc.extra.TITLE", titleCopy);
						}
						Intent loadIntent =
								Audio459379_PlaylistManager.createLoadIntent(Audio459379.this,
										PLAYLIST_FILENAME);
						playIntent.putExtra("com.brarodor.acc.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio459379.this,
										IdGenerator.nextId(),
										loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(Audio459379.this,
								batchId, playIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri,
										false, true, autoplayIntent);
							}
							else {
								Intent serviceIntent =
										new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.brarodor.acc.extra.FROM_URI",
										item.uri);
								serviceIntent.putExtra("com.brarodor.acc.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.brarodor.acc.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(serviceIntent);
							}
							logEvent = true;
						}
						else {
							Toast.makeText(Audio459379.this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			// Both group ids start playback of the row.
			case 14:
			case 15: {
				playTrack(position);
				logEvent = true;
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; other rows are ignored.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Restarts a track from zero. For the playing row the service seeks to 0 and the
			// cached progress is reset too; for any other row only the cached progress is reset,
			// which needs the cache service. The list is refreshed only when something changed.
			case 18: {
				boolean handled = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						handled = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Removes the cached copy, directly through the bound cache service or through a
			// DELETE intent otherwise.
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
						}
						else {
							Intent deleteIntent =
									new Intent("com.brarodor.acc.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.brarodor.acc.extra.FROM_URI",
									item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			// Queues a download without auto-play; live streams and non-downloadable items are
			// skipped.
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item.uri);
						}
						else {
							Intent serviceIntent =
									new Intent("com.brarodor.acc.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
							serviceIntent.putExtra("com.brarodor.acc.extra.FROM_URI",
									item.uri);
							serviceIntent.putExtra("com.brarodor.acc.extra.AUTOPLAY",
									false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		// Ringtone actions run in two steps: on Android M and later the system write-settings
		// grant is checked first, and setRingtoneWithPermission then handles the storage
		// permission.
		if (permissionRequest != 0) {
			// Check if write settings permission is required first (Android M and up)
			if (!canWriteSettings()) {
				requestWriteSettingsPermission(permissionRequest, position);
			}
			else {
				setRingtoneWithPermission(permissionRequest, position);
			}
		}

		if (logEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Lower-casing "Audio" and appending "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio"
				.toLowerCase()) + "_event";
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * and, for the phone ringtone only, a telephony device. If all pass, SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type; each failed check shows
	 * its own toast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(Audio459379.this,
									SetRingtoneService.class);
							serviceIntent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_ITEM",
									item);
							serviceIntent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra("com.brarodor.acc.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(serviceIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are named; any other value throws, and the callers here
	 * pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Seeds the manager's shared slot with an empty list carrying this screen's path, kind, modes
	 * and id, then asks the manager to expand the four resource arrays into it and save the
	 * result. The reply is PLAYLIST_EXPANDED or ERROR; the spinner starts now and stops on either
	 * reply.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null,
				getApplicationContext(),
				Audio459379_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = PLAYLIST_ID;
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name is the playlist id here and in onCreate, so expanded and resource-built
		// lists carry the same id.
		builder.playlistId = getClass().getName();
		Audio459379_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio459379_track_files);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio459379_track_titles);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio459379_track_descriptions);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio459379_track_types);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The list is handed over through the manager's shared static slot, and only the file name
	 * travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, Audio459379.this,
				Audio459379_PlaylistManager.class);
		intent.putExtra("com.brarodor.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio459379_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll row. Pending auto-play or resume runs only when the service is stopped, or
	 * paused on a different playlist, so current playback is not interrupted. With no service
	 * bound the pending request stays for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio459379);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylists)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// No pending resume means nothing to do, and the reset below is skipped.
				if (!resumePending) {
					return;
				}
				boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylists)) {
					playTrack(0);
				}
			}
			resumePending = false;
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's player state and current index, in the activity's own preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Below Android M there is no runtime grant, so writing is treated as permitted.
	 */
	private boolean canWriteSettings() {
		boolean writePermitted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writePermitted = Settings.System.canWrite(this);
		}
		return writePermitted;
	}

	/**
	 * Parks the request, then offers the system write-settings screen for this package. Its result
	 * returns to onActivityResult with code 50; declining or backing out clears the parked
	 * request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brarodor.acc"));
						startActivityForResult(intent, PERMISSION_FOR_WRITE_SETTINGS);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
					default: {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelCallback =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				okCallback, cancelCallback);
	}

	/**
	 * A null TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE hides the
	 * ringtone option.
	 */
	private boolean hasTelephony() {
		// Allow phone ringtone selection only on phone-capable devices
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ids for the managed dialogs used with showDialog and removeDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3,
			DIALOG_TRACK_INFO = 2;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * After the settings screen, a granted write permission continues to the storage step only
	 * when both pending values are still set; a refusal clears them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_FOR_WRITE_SETTINGS) {
			// Check if the permission has been granted
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1
						&& pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handled items set success; any item left with success false goes to the superclass. Both
	 * shuffle entries leave success false, so the superclass also sees them and its answer is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio459379.this, audioService.getClass());
					startService(intent);
				}
				success = true;
				break;
			}
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				success = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				success = true;
				break;
			}
			// Prefers the service's now-playing text plus a shareable URL; without a track in the
			// service it describes the playlist's current row; an empty result falls back to the
			// app name.
			case R.id.share: {
				String trackName = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isShareableUrl()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += currentTrack.uri;
					}
				}
				else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					trackName = describeItem(playlist.getCurrentItem());
				}
				if (trackName.length() == 0) {
					trackName = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(shareIntent);
				success = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}
				break;
			}
		}
		if (!success && super.onOptionsItemSelected(item)) {
			return true;
		}
		return success;
	}

	private static final String START_AUDIO_SERVICE_ACTION =
			"com.brarodor.acc.audio.action.START";

	private static final String ACTION_LOAD_PLAYLIST =
			"com.brarodor.acc.Audio459379.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST =
			"com.brarodor.acc.Audio459379.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
			"com.brarodor.acc.Audio459379.PlaylistManager.action.SAVE";

	/**
	 * Binds the player once, binds the cache service, and registers the three local receivers only
	 * when not already registered. onStop undoes each step, so every onStart/onStop pair leaves no
	 * binding or receiver behind.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		podcastPlayMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(START_AUDIO_SERVICE_ACTION, null,
					Audio459379.this, AudioService.class);
			intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The bound flag is the return value of bindService, so onStop unbinds only a bind the
		// system accepted.
		cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brarodor.acc.broadcast.STATE_CHANGED");
			filter.addAction("com.brarodor.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brarodor.acc.broadcast.POSITION_CHANGED");
			filter.addAction("com.brarodor.acc.broadcast.TRACK_CHANGED");
			filter.addAction("com.brarodor.acc.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brarodor.acc.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brarodor.acc.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brarodor.acc.Audio459379.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brarodor.acc.Audio459379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brarodor.acc.Audio459379.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brarodor.acc.Audio459379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brarodor.acc.Audio459379.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Reconciles every row's cache entry with the files on disk and with the player, off the UI
	 * thread. It holds the activity in owner, and onPostExecute refreshes the list when any entry
	 * changed. With a bound player it also updates playing statuses; without one it only checks
	 * files.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio459379 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean altered = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean cacheMode = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean matchesService = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem servicePlaying = (matchesService
							? owner.audioService.getCurrentItem() : AudioItem.empty());
					int count = owner.playlist.size();
					for (int ndx = 0; ndx < count; ndx++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(ndx);
						if (item == null) {
							continue;
						}
						String source = item.uri;
						boolean isPlaying = item.isSameAs(servicePlaying);
						if (owner.audioCacheService.hasItem(source)) {
							CacheItem cacheItem =
									owner.audioCacheService.getItem(source);
							if (cacheItem.cached) {
								// An entry counts as pinned only while caching is enabled and its
								// file name is non-empty and names an existing file; otherwise the
								// cached flag is removed.
								boolean pinned = (cacheMode
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(owner.audioCacheService.getItemPath(
										cacheItem.fileName))).exists());
								if (!pinned) {
									owner.audioCacheService.setItemFlag(source, false);
									altered = true;
								}
							}
							else if (cacheItem.status
									== CacheItem.Status.DOWNLOADED) {
								// A downloaded entry without the cached flag gains it when its
								// file is pinned, and is reset to NONE otherwise.
								boolean pinned = (cacheMode
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(owner.audioCacheService.getItemPath(
										cacheItem.fileName)).exists()));
								if (pinned) {
									owner.audioCacheService.setItemFlag(source,
											true);
								}
								else {
									owner.audioCacheService.setItemStatus(source,
											CacheItem.Status.NONE);
								}
								altered = true;
							}
							CacheItem.Status status = cacheItem.status;
							// With auto-download on, queued downloadable episodes are queued
							// again; stale PLAYING or STREAMING marks on rows the service is not
							// playing become STOPPED.
							if (autoDownload
									&& status == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// If episode is in queue, start download for it
									owner.audioCacheService.queueDownload(item.uri);
								}
							}
							else if (status == CacheItem.Status.PLAYING
									|| status == CacheItem.Status.STREAMING) {
								if (!matchesService || !isPlaying) {
									owner.audioCacheService.setItemStatus(source,
											CacheItem.Status.STOPPED);
									altered = true;
								}
							}
						}

						// The playing row gets STREAMING, PLAYING or PAUSED from the service; any
						// other player state skips the write via continue.
						if (matchesService && isPlaying) {
							CacheItem.Status status;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									status = CacheItem.Status.STREAMING;
								}
								else {
									status = CacheItem.Status.PLAYING;
								}
							}
							else {
								if (!owner.audioService.isPaused()) {
									continue;
								}
								status = CacheItem.Status.PAUSED;
							}
							owner.audioCacheService.setItemStatus(source, status);
							altered = true;
						}
					}
				}
				else {
					int count = owner.playlist.size();
					for (int ndx = 0; ndx < count; ndx++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(ndx);
						if (item == null) {
							continue;
						}
						String source = item.uri;
						if (!owner.audioCacheService.hasItem(source)) {
							continue;
						}
						CacheItem cacheItem = owner.audioCacheService.getItem(source);
						if (cacheItem.cached) {
							// Without a player only the file checks run; altered is set for each
							// entry whose flag or status was written.
							boolean pinned = (cacheMode && owner.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& (new File(owner.audioCacheService.getItemPath(
									cacheItem.fileName))).exists());
							if (pinned) {
								continue;
							}
							owner.audioCacheService.setItemFlag(source, false);
						}
						else {
							if (cacheItem.status
									!= CacheItem.Status.DOWNLOADED) {
								continue;
							}
							boolean pinned = (cacheMode && owner.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& (new File(owner.audioCacheService.getItemPath(
									cacheItem.fileName))).exists());
							if (pinned) {
								owner.audioCacheService.setItemFlag(source, true);
							}
							else {
								owner.audioCacheService.setItemStatus(source,
										CacheItem.Status.NONE);
							}
						}
						altered = true;
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			// Boxed so onPostExecute can unbox it; true means at least one cache entry was
			// rewritten.
			return (new Boolean(altered));
		}

		@Override
		protected final void onPostExecute(Object changed) {
			Boolean result = (Boolean) changed;
			// A cancelled task, no change, or a missing list skips the refresh.
			if (!isCancelled() && result
					&& owner.recyclerView != null) {
				RecyclerView.Adapter adapter =
						owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache task,
	 * unbinds both services, unregisters the receivers, and drops cached views so they are looked
	 * up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio459379_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still pending is released too; serviceBinding is reset, so the next onStart binds
		// again.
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
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The info dialog's scroll position is read from its view only while the dialog is showing;
	 * otherwise the last known offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html",
				trackInfoLastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoStatus);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Sets up the broadcast manager first, because onStart registers receivers through it. Then it
	 * inflates the music controls, wires clicks, builds the list, and restores dialog and status
	 * state. If the manager is not already loading, an expandable list is loaded asynchronously,
	 * and any other list is built from resources and shown at once. If a load is in progress, the
	 * broadcast delivers the list, and an expansion in progress restarts the spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio459379_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View buttons = stub.inflate();
			if (buttons == null) {
				stub.setVisibility(View.GONE);
			}
		}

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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Many methods call recyclerView.getAdapter() without a null check, so the list must be
		// set up here before any of them run.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			trackInfoLastBadUrl =
					savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoStatus =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Row to play once the service is ready; -1 when the launching intent asks for none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		resumePending = false;

		if (!Audio459379_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio459379_track_types, R.array.Audio459379_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A dialog open or restoring gives 0; otherwise 1440 minutes times 60 seconds
				// times 1000 gives 86,400,000 ms, one day.
				long maxAge = (showingTrackInfo || restoringTrackInfo ? 0 : (1440 * 60 * 1000));
				loadPlaylist(maxAge);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = PLAYLIST_ID;
				Playlist.Builder resourceBuilder = builder.fromResources(this,
						R.array.Audio459379_track_files,
						R.array.Audio459379_track_titles,
						R.array.Audio459379_track_descriptions,
						R.array.Audio459379_track_types);
				resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio459379_track_types, R.array.Audio459379_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio459379_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Stops any running info fetch and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll row and player state each time the screen leaves the foreground.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColorDark, int actionColor) {
		// -1 means no swatch colour, and the controls keep their background.
		if (primaryColorDark != -1) {
			toolbarColor = primaryColorDark;
			LinearLayout controls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(actionColor);
	}

	/**
	 * The active colour comes from the given action colour, or from the toolbar theme's text
	 * colour when -1. The inactive colour starts as the active one and becomes the theme's
	 * secondary text colour when the theme resolves. Controls and labels get the active tint;
	 * shuffle and repeat start inactive until the update methods retint them.
	 */
	private void applyThemeColors(int actionColor) {
		if (actionColor == -1) {
			int toolbarTheme =
					ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeColor = actionColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission. On a grant the parked track index is used;
	 * an empty result array means the prompt was dismissed. Every code clears the pending pair
	 * afterwards, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_FOR_RINGTONE: {
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_FOR_NOTIFICATION: {
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_FOR_ALARM: {
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list, re-reads the manager's last status: EXPANDED expands again, SAVED
	 * reloads with a one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio459379_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1440 * 60 * 1000);
			}
		}
	}

	/**
	 * Dispatches control-bar taps by view id. Play hands this playlist to the service and plays
	 * its current index, or 0 with no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio459379.this,
						audioService.getClass());
				intent.putExtra("com.brarodor.acc.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brarodor.acc.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						Audio459379.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio459379.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service;
			// otherwise they only move the local selection and refresh the highlighted row.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						Audio459379.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio459379.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						Audio459379.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio459379.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and names the new one in a toast.
			Playlist.ShuffleMode playlistMode = getShuffleMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				default: {
					break;
				}
			}
		}
	}
}
