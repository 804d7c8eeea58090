/*
 * Lists this screen's tracks in a RecyclerView and drives a bound AudioService. It sends the
 * service start, pause, stop, previous and next intents and mirrors its broadcasts in the play and
 * pause buttons, seek bar, time labels and title. The playlist is either built from resource
 * arrays or loaded, expanded and saved by Audio51953_PlaylistManager. The manager hands lists over
 * through its static current playlist and answers with broadcasts, and syncServicePlaylist then
 * brings the service in line. Shuffle and repeat modes persist in a shared preferences file. Row
 * context menus set ringtones after permission checks, share rows, manage cached copies and show
 * track info fetched in background tasks.
 */
package com.mivorio.dev455241.app414934;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as both row callbacks of PlaylistAdapter,
 * so row taps and context-menu requests arrive here. Playback state lives in the service. The
 * activity keeps its own Playlist and takes over the service's object when matches says both hold
 * the same tracks.
 */
public class Audio51953 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener {

	private static boolean sDebugEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about the key "material" with this
	 * activity as context.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Minus one until onCreate asks AppIdProvider. The id then names the app in share text when no
	 * track label can be built.
	 */
	int appId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Row index for a ringtone, notification or alarm request that is waiting on a permission
	 * prompt or the system settings screen; minus one when nothing is waiting. It is set and
	 * cleared together with pendingRequestCode.
	 */
	private int pendingItemIndex = -1;
	private CacheStore pendingItem;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state. The
	 * Stopped and now-playing handlers compare it with the no_track string before blanking the
	 * title.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView titleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * True while the track-info dialog is meant to be open; its OK button and cancel clear it.
	 * When it is restored true and onCreate asks the manager to load, the request carries maximum
	 * age 0. onSaveInstanceState records the dialog's scroll only while this is set.
	 */
	boolean showingTrackInfo;
	private MenuItem refreshItem;
	private Toast toast = null;
	/**
	 * Set when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu starts the spinner once refreshItem is found. It is saved across
	 * recreation, so an expansion in progress keeps its spinner.
	 */
	private boolean progressActive;
	private boolean retainedInstance;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it from playlistExpandable, and
	 * onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean needRefreshAction;
	/**
	 * When set, the next refreshList with a bound service, or the next player connection, starts
	 * playback at index 0 and clears the flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Whether Playlist.isExpandable accepts this screen's track arrays. It chooses between loading
	 * through the manager service and building from resources, and it gates saving in onStop and
	 * the ad reset in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Live-stream uri compared by isNewBadHtml. While it equals an item's uri, the wait dialog
	 * shows empty stream info instead of starting StreamInfoTask.
	 */
	volatile String lastBadHtml;
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. A key renamed on one
	 * side only restores false, null or 0. EXTRA_GETTING_TRACK_INFO holds the item whose info was
	 * still being fetched.
	 */
	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String EXTRA_NEED_REFRESH = "NeedRefreshAction";
	private static final String EXTRA_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String EXTRA_STATUS_TEXT = "StatusText";
	/**
	 * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState captures it,
	 * showTrackInfo resets it to 0 for new info, and onPrepareDialog scrolls back to it after
	 * layout.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose track info is being fetched while the wait dialog is up. When it is non-null
	 * after a restore, onCreate treats the dialog as pending. Preparing the wait dialog reads it
	 * to choose a task.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background fetch feeding showTrackInfo; it is cancelled with interruption in onDestroy and
	 * when the wait dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds bindService's return until the connection callback sets it. This lets onStart bind the
	 * cache service at most once per start and tells onStop to unbind.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * A new task is started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the pending type that
	 * decides which sound slot is set. Code 50 marks the return from the write-settings screen.
	 */
	private static final int REQUEST_PERMISSION_RING = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Pending request type from the codes above, or minus one.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Control tints that applyToolbarColors replaces from the toolbar theme or from the swatch
	 * text color. The shuffle and repeat indicators use activeColor when on and inactiveColor when
	 * off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Each flag gates one context-menu entry, or the toolbar share action, and is checked again
	 * when the entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Reads the parent class names from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources r = getResources();
		return r.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio51953_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The controls stub is inflated before the button lookups so that views from music_controls
	 * can be found. Restored flags are read before the loading branch, which depends on
	 * showingTrackInfo and playlistExpandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio51953_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id from its own layout
			// instead of taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Fields start null, so this looks the buttons up; updatePlayPauseButtons repeats the same
		// lazy lookup.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev, next, shuffle and repeat all route to onClick, which switches on the view id.
		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The recycler must exist in audio_main, since a missing view would throw here. A
		// LinearLayoutManager gives a vertical list, and saveListState records its first visible
		// row.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showInfoDialog = false;

		// Fetched only once per instance.
		if (appId == -1) {
			appId = AppIdProvider.getId(this);
		}

		// Recreation after a configuration change or process death. A non-null trackInfoItem means
		// an info fetch was under way, so the wait dialog is treated as pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
			showInfoDialog = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					EXTRA_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			// Puts the last status text back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState
					.getBoolean(EXTRA_START_PROGRESS);
			needRefreshAction = savedInstanceState
					.getBoolean(EXTRA_NEED_REFRESH);
			// The restored value survives only when the manager is already loading and state was
			// saved; otherwise the check below recomputes it.
			playlistExpandable = savedInstanceState
					.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
		}
		refreshPending = false;
		// Stays true whenever the list will arrive from the manager by broadcast; false means it
		// is built right here from resources.
		boolean localPlaylistFound = true;
		// When the manager is not already loading, this branch decides how to get the list. When
		// it is loading, the result arrives later in PlaylistManagerReceiver and no new load is
		// started.
		if (!Audio51953_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio51953_track_types,
							R.array.Audio51953_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// A restored or pending info dialog asks for maximum age 0 instead of the window
				// of 24 × 3,600,000 = 86,400,000 ms.
				if (showingTrackInfo || showInfoDialog) {
					maxAgeMillis = 0;
				} else {
					// Accept a saved playlist up to 24 hours old
					maxAgeMillis = 24 * DateUtils.HOUR_IN_MILLIS;
				}
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
				// makes the receiver call expandPlaylist.
				Intent loadIntent = new Intent(
						Audio51953_PlaylistManager.action_LOAD,
						null, this, Audio51953_PlaylistManager.class);
				loadIntent
						.putExtra(
								Audio51953_PlaylistManager.extra_FILENAME,
								"Audio51953_playlist.json");
				loadIntent
						.putExtra(
								Audio51953_PlaylistManager.extra_MAX_AGE_MILLISECS,
								maxAgeMillis);
				this.startService(loadIntent);
			} else {
				// Not expandable, so the manager is skipped and the list is built from resources
				// below.
				localPlaylistFound = false;
			}
		} else {
			// Playlist will next be loaded with a broadcast
			if (savedInstanceState == null) {
				// Cold start: see if we have a local playlist.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio51953_track_types,
						R.array.Audio51953_track_files);
				// Done only on a cold start, since a recreated activity has already restored both
				// flags.
				needRefreshAction = playlistExpandable;
			}
			// If the menu is not built yet, startRefreshProgress only records progressActive for
			// onCreateOptionsMenu.
			if (Audio51953_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}

		}

		if (!localPlaylistFound) {
			// Builds the list from four resource arrays, applies the saved shuffle and repeat
			// modes and records this class as owner. refreshList then attaches the adapter.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.storageKey = "Audio51953/playlist_414934_455241_51953";
			Playlist.PlaylistExpander loaded = expander
					.withTracks(this, R.array.Audio51953_track_files,
							R.array.Audio51953_track_titles,
							R.array.Audio51953_track_descriptions,
							R.array.Audio51953_track_types);
			loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
			loaded.shuffleMode = loadShuffleMode();
			loaded.repeatMode = loadRepeatMode();
			loaded.ownerClassName = getClass().getName();
			playlist = loaded.build();
			refreshList();
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Minus one means the primary color is taken from the toolbar theme.
		applyToolbarColors(-1);

	}

	/**
	 * Cancels a running info fetch with interruption, drops the service reference here rather than
	 * on disconnect, and stops the blink controller.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinkController.stop();
	}

	/**
	 * Share is pinned as an always-visible action with a share icon when shareActionEnabled, and
	 * removed otherwise. The refresh item is kept only when needRefreshAction is set. refreshItem
	 * remembers it so startRefreshProgress can swap in a spinner, and a spinner requested earlier
	 * through progressActive is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive)
				startRefreshProgress();
		} else {
			// A null refreshItem makes the spinner methods only track progressActive.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Return from the system write-settings screen. If the permission is now granted and a request
	 * is pending, the storage permission step in checkPermissionAndSet continues; if not, the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					checkPermissionAndSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		// Records the scroll position first, so refreshList can return to it once the expanded
		// list arrives.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			processed = true;
			break;

		// Stop is sent as a start intent with the service's stop action, addressed to the
		// service's own class.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			processed = true;
			break;
		// Only a toast is shown for this item.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			processed = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat items need a playlist. Without one, processed stays false and the superclass gets
		// the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		// Builds the share text. With a track in the service, the title is wrapped in listening_to
		// unless it is empty or equals no_track, and url-based items add a space and their uri.
		// Example: title Song with stream uri u gives the listening_to text for Song, then " u".
		// Otherwise formatTrackLabel runs on the activity's current row. An empty result falls
		// back to listening_to with the app name.
		case R.id.share:
			String label = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if (title != null
						&& title.length() > 0
						&& !title
								.equals(getString(R.string.no_track))) {
					label = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isUrlBased()) {
					if (label.length() > 0) {
						label = label + " ";
					}
					label = label + item2.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrent();
				label = formatTrackLabel(item2);
			}
			if (label.length() == 0) {
				label = getString(R.string.listening_to, AppIdProvider.getAppName(this, appId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, label);
			startActivity(sendIntent);
			processed = true;

		}
		// Unhandled items go to the superclass, and its result is returned.
		if (!processed) {
			processed = super.onOptionsItemSelected(item);
			if (processed) {
				return true;
			}
			return false;
		}
		return processed;
	}

	/**
	 * Checks the radio entries that match the stored modes. The repeat switch has no OFF case, so
	 * OFF keeps the default repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu
						.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int resId = R.id.repeat_mode_off;
				switch (loadRepeatMode()) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				}
				item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. A stored name that is
	 * not a RepeatMode constant makes valueOf throw IllegalArgumentException. The fallback through
	 * the playlist and service runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev455241.app414934.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Uses the same scheme for PLAYLIST_MODE with the default SEQUENTIAL. The stored value
	 * decides, and the playlist and service modes serve only as a fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev455241.app414934.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences
					.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Codes 1 to 3 map to ringtone, notification and alarm. Each sets the sound for
	 * pendingItemIndex only when the first result is granted; a denial or an empty result does
	 * nothing. Pending state is cleared afterwards in every branch, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_RING: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingItemIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_PERMISSION_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_PERMISSION_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingItemIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		// Only SHUFFLE calls shuffle; other modes just set the field on each list.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's list is shuffled only when sameTracks says it differs from
					// the activity's list. When both hold the same object, which can happen after
					// onServiceConnected, this stops that list from being shuffled twice.
					if (!p.sameTracks(playlist)) {
						p.shuffle();
					}
				} else {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// commit writes the mode before returning. The indicator has already been updated from
		// mode directly.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev455241.app414934.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * The service takes the mode through its setter and the activity's list through its field;
	 * both then match the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev455241.app414934.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}

	}

	/**
	 * SHUFFLE keeps the current icon and uses activeColor. Every other mode resets the plain
	 * shuffle icon and uses inactiveColor. The two colors can be equal when the toolbar theme
	 * gives no separate secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			int color = inactiveColor;

			switch (mode) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use activeColor with the repeat and repeat-one icons; OFF uses
	 * inactiveColor with the plain repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color = inactiveColor;

			switch (mode) {
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeAttributes
						.getColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reuses one Toast, created on first use with empty text, and updates its text before each
	 * show.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * activeColor comes from primaryColor, or from the toolbar theme's primary color when
	 * primaryColor is minus one; it keeps its old value if the theme attribute is unset.
	 * inactiveColor starts equal to activeColor and is replaced by getSecondaryColor when the
	 * theme attribute is set.
	 */
	private void applyToolbarColors(int primaryColor) {
		// Minus one is also the int value of opaque white 0xFFFFFFFF, so that color takes the
		// theme path too.
		if (primaryColor == -1) {
			int themeId = ThemeAttributes.getThemeResId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				Resources.Theme tc = ThemeAttributes.getTheme(
						this, themeId);
				activeColor = ThemeAttributes.getPrimaryColor(tc);
			}
		} else {
			activeColor = primaryColor;
		}
		inactiveColor = activeColor;
		// See if themed context has set any color. If not, stick with
		// activeColor
		int themeId = ThemeAttributes.getThemeResId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			Resources.Theme tc = ThemeAttributes.getTheme(
					this, themeId);
			inactiveColor = ThemeAttributes.getSecondaryColor(tc, activeColor);
		}
		// Play, pause, prev, next and the title and time texts use activeColor; the shuffle and
		// repeat indicators start with inactiveColor.
		ImageView iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

	}
	/**
	 * Registered in onStart and unregistered in onStop; null means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * playerConnection is bound at most once, because serviceBindRequested blocks a second bind
	 * while the first waits for its callback. The intent asks the service for player type 0.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					AudioService.ACTION_START,
					null, Audio51953.this, AudioService.class);
			intent.putExtra(
					AudioService.EXTRA_PLAYER_TYPE,
					0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService's return marks the cache binding as requested until the callback confirms
		// it.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listens for state, position, now-playing, track and error broadcasts from the service,
		// registered through AudioCacheService.registerLocalReceiver.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					AudioService.BROADCAST_STATE_CHANGED);
			intentFilter
					.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter
					.addAction(AudioService.BROADCAST_POSITION_CHANGED);
			intentFilter
					.addAction(AudioService.BROADCAST_TRACK_CHANGED);
			intentFilter
					.addAction(AudioService.BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				AudioCacheService.registerLocalReceiver(this, audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					SetRingtoneService.BROADCAST_RINGTONE_SET);
			intentFilter.addAction(SetRingtoneService.BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				AudioCacheService.registerLocalReceiver(this, setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					Audio51953_PlaylistManager.broadcast_PLAYLIST_LOADED);
			intentFilter
					.addAction(Audio51953_PlaylistManager.broadcast_PLAYLIST_NOT_LOADED);
			intentFilter
					.addAction(Audio51953_PlaylistManager.broadcast_PLAYLIST_SAVED);
			intentFilter
					.addAction(Audio51953_PlaylistManager.broadcast_PLAYLIST_EXPANDED);
			intentFilter
					.addAction(Audio51953_PlaylistManager.broadcast_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				AudioCacheService.registerLocalReceiver(this, playlistManagerReceiver, intentFilter);
			}
		}

		// Picks up the seek bar again; it stays disabled until the player connects.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, and cancels the cache sync.
	 * It unbinds both services and unregisters the receivers. It also drops the cached title and
	 * seek bar views, so they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Audio51953_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when the bind was only requested, since bindService was already called with
		// this connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Hands the manager a list built with the storage key, the saved modes and the owner through
	 * setCurrentPlaylist, without the withTracks step used in onCreate. It then asks the manager
	 * to expand the four resource arrays and save to the json file afterwards. The result comes
	 * back as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		// (Re)expand the playlist
		Intent intent = new Intent(
				Audio51953_PlaylistManager.action_EXPAND,
				null, getApplicationContext(),
				Audio51953_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio51953/playlist_414934_455241_51953";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio51953_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(Audio51953_PlaylistManager.extra_FILES_RES_ID,
				R.array.Audio51953_track_files);
		intent.putExtra(Audio51953_PlaylistManager.extra_TITLES_RES_ID,
				R.array.Audio51953_track_titles);
		intent.putExtra(Audio51953_PlaylistManager.extra_DESCRIPTIONS_RES_ID,
				R.array.Audio51953_track_descriptions);
		intent.putExtra(Audio51953_PlaylistManager.extra_TRACK_TYPES_RES_ID,
				R.array.Audio51953_track_types);
		intent.putExtra(Audio51953_PlaylistManager.extra_FILENAME,
				"Audio51953_playlist.json");
		intent.putExtra(Audio51953_PlaylistManager.extra_SAVE_AFTER_EXPANDING, true);
		this.startService(intent);

		startRefreshProgress();
	}

	/**
	 * setCurrentPlaylist must run before startService, because the intent carries only the file
	 * name and the manager takes the list from that shared static.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				Audio51953_PlaylistManager.action_SAVE,
				null, this, Audio51953_PlaylistManager.class);
		saveIntent
				.putExtra(
						Audio51953_PlaylistManager.extra_FILENAME,
						"Audio51953_playlist.json");
		Audio51953_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the list's player state
	 * and current index, in this activity's own preferences. refreshList scrolls back to
	 * listIndex.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION)
				firstPos = 0;
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putInt("listIndex", firstPos);
					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new list, then restores the
	 * saved scroll row. With refreshPending and a bound service, it starts track 0 when the player
	 * is stopped, or when it is paused on a different list.
	 */
	void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51953));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.updatePlaylist(playlist);
			}

		}
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			int index = p.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (refreshPending && playlist != null && audioService != null) {
			// Playlist could be reloaded without actually changing anything.
			// If so, leave the user to resume wherever it was paused.
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());

			if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
					|| (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * True only with a bound service whose list matches the activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			if (playlist.matches(p)) {
				isPlaying = true;
			}
		}
		return isPlaying;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The scroll position is stored on every pause so refreshList can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainedInstance = false;
	}

	/**
	 * The dialog's scroll offset is read only while it is showing. Otherwise the key is left out
	 * and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView
					.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(EXTRA_START_PROGRESS, progressActive);
		outState.putBoolean(EXTRA_NEED_REFRESH, needRefreshAction);
		outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only screens with an expandable playlist reset the ad loader on restart.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
		if (playlistExpandable)
			AdLoader.reset();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks the instance as retained for a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * A background of minus one leaves the controls as they are. The text color goes to
	 * applyToolbarColors, where minus one again means a theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {

			switch (v.getId()) {
			// Play hands the activity's list to the service and starts at the list's current
			// index, or at 0 without a list. Nothing happens while audioService is null.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(
							audioService.getStartAction(), null,
							this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex()
							: 0;
					intent.putExtra(
							AudioService.EXTRA_TRACK_INDEX,
							trackIndex);
					intent.putExtra(
							AudioService.EXTRA_PLAYER_TYPE,
							0);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			// When the service plays this list, prev and next go to the service. Otherwise only
			// the activity's cursor moves and the rows redraw, with no playback.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(
								Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a toast
			// naming the new state.
			case R.id.indicator_shuffle:
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles from off to one track, then to all tracks and back to off, each step with its
			// own toast.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * serviceBound turns true in the connection callback, and serviceBindRequested covers the gap
	 * between bindService and that callback. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set on connection and cleared in onDestroy, not on disconnect, so the reference can outlive
	 * the binding.
	 */
	private AudioService audioService;

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * On connection, takes the service, refreshes the seek bar and starts the blink if playback is
	 * paused. It then reconciles the lists, starts track 0 if a refresh is pending and syncs the
	 * indicators with the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder, or this cast throws
			// ClassCastException.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// Paused playback makes the current time blink.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// The service is the owner of playback state. If it already holds a non-empty list
			// that matches this one, the activity adopts the service's object, so the
			// current index and player state are shared. A different non-empty list in the service
			// is left alone. An empty or missing list is replaced by the activity's.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.matches(p)) {
						// Use the service's copy of the same playlist
						playlist = p;
						audioService.startIndex = 0;
						audioService.setPendingStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.updatePlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPendingStart(false);
				}

				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	/**
	 * Each connection asks for the Audio51953_cache.dat file and starts a new CacheSyncTask that
	 * holds this activity.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestFile("Audio51953_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio51953.this;
			cacheSyncTask.execute();
		}

		// A disconnect also drops pendingItem.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingItem = null;
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible. The controller is started when
	 * playback is paused, and stopped on Playing, Preparing and Stopped and in onDestroy.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted work runs there. showTrackInfo and
	 * the wait dialog use it to update dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Reconciles the cache service's entries with the playlist and the player in the background,
	 * reading the activity's fields directly. It returns true when any entry changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

		Audio51953 activity;

		@Override
		protected Boolean doInBackground(Object... params) {

			boolean cacheChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isAutoCache();
				boolean autoDload = CachePreferences.isQueuedCache();

				if (activity.audioService != null) {
					// playerActive is true only when the service plays this list; otherwise the
					// current item is AudioItem.empty().
					boolean playerActive = activity.playlist
							.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playerActive ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(itemUri);
								// A downloaded flag is cleared unless caching is on and the file
								// still exists. Example: for an entry that is downloaded, with
								// caching on and its file deleted, the flag is cleared and
								// cacheChanged turns true.
								if (cacheItem.downloaded
										&& !(cachingEnabled && activity.cacheFileExists(itemUri))) {
									activity.cacheService.setDownloaded(itemUri,
											false);
									cacheChanged = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// With queued caching on, a QUEUED entry starts downloading if the
								// item is downloadable and not a live stream; this does not count
								// as a change.
								if (autoDload
										&& status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable()
											&& !item.source
											.isLiveStream()) {
										activity.cacheService
												.startDownload(item.url,
														false,
														false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playerActive || !isCurrentItem)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track of this list is stopped.
									activity.cacheService.setStatus(itemUri,
											CacheItem.CacheStatus.STOPPED);
									cacheChanged = true;
								}
							}
							// The current track's entry then mirrors the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped player leaves
							// the entry as it is.
							if (playerActive && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemUri,
												CacheItem.CacheStatus.STREAMING);
									} else {
										activity.cacheService.setStatus(itemUri,
												CacheItem.CacheStatus.PLAYING);
									}
									cacheChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemUri,
											CacheItem.CacheStatus.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the downloaded flags are checked.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							if (activity.cacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(itemUri);
								if (cacheItem.downloaded
										&& !(cachingEnabled && activity.cacheFileExists(itemUri))) {
									activity.cacheService.setDownloaded(itemUri,
											false);
									cacheChanged = true;
								}
							}
						}
					}
				}
			}

			return cacheChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task leaves the list untouched.
			if (isCancelled())
				return;
			boolean listChanged = result.booleanValue();
			if (listChanged && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * While playing, this moves the seek bar and time every 1000 ms and reposts itself on the seek
	 * bar; once playback stops it is not reposted. A position of minus one shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentMilliSecs = audioService
							.getPosition();
					if (currentMilliSecs != -1) {
						seekBar.setProgress(currentMilliSecs);

						setCurrentTime(TimeFormat.format(currentMilliSecs));
					} else {
						seekBar.setProgress(currentMilliSecs);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Id of the track-info dialog; the wait dialog uses the literal id 3.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Looks the view up once and then reuses it.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}

	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}

	}

	/**
	 * Looks up the seek bar on every call, because onStop drops it. The seek bar is enabled only
	 * while the service plays this list. In that case its max becomes the duration, the title is
	 * filled if no title view is cached, and positions of minus one show 0:00.
	 */
	private void updateSeekBar() {

		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getTitle());
					}
					int currentMilliSecs = audioService.getPosition();
					String currentTime = "0:00";
					if (currentMilliSecs != -1) {
						seekBar.setProgress(currentMilliSecs);
						currentTime = TimeFormat.format(currentMilliSecs);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);

					int totalMilliSecs = audioService.getDuration();
					String totalTime = "0:00";
					if (totalMilliSecs != -1) {
						totalTime = TimeFormat.format(totalMilliSecs);
					}
					setTotalTime(totalTime);

					// Starts the progress updater, which runs once a second while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only while it plays this list. The current-time
				// label follows the drag whenever audioService is set.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Shows pause or play to match the service.
				updatePlayPauseButtons(audioService.isPlaying());

			}
		}

	}

	/**
	 * Returns false for a missing service or a null or empty uri; otherwise checks the path the
	 * cache service gives for the uri.
	 */
	private boolean cacheFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Pause shows only when the service is playing this list, and play shows otherwise, so one of
	 * the two is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isActive = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Text for the track-info dialog sections, saved and restored with the instance state and read
	 * by onPrepareDialog. fillTrackInfo sets artist, album and year to empty, so those sections
	 * hide after a fresh fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Returns true for a non-null uri that differs from lastBadHtml and false for a null uri.
	 * While lastBadHtml is null, every non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean isNew = false;
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * Drops every broadcast unless the service plays this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				String stateName = intent
						.getStringExtra(AudioService.EXTRA_STATE);
				intent.getIntExtra(
						AudioService.EXTRA_PLAYER_TYPE, 0);

				// The state name must match a PlayerState constant, or valueOf throws.
				AudioService.PlayerState newState = AudioService.PlayerState
						.valueOf(stateName);
				switch (newState) {
				// Playing and Preparing show the pause button and stop the blink; Preparing also
				// resets the seek bar and time to zero.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);

					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayPauseButtons(true);

					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped resets the position and buttons, and blanks the title unless it already
				// reads no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					updatePlayPauseButtons(false);

					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Paused shows play and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
				// Position updates are ignored until a seek bar is cached.
				if (seekBar != null) {
					int milliSeconds = intent
							.getIntExtra(
									AudioService.EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(milliSeconds);
					setCurrentTime(TimeFormat.format(milliSeconds));
				}
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Empty text becomes no_track. Non-empty text is blanked while the player is
				// stopped and the title shows something other than no_track.
				String nowPlaying = intent
						.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
								&& statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {

			} else if (AudioService.BROADCAST_ERROR.equals(action)) {
				// Errors replace the title text.
				String errMsg = intent.getStringExtra(
						AudioService.EXTRA_ERROR_MESSAGE);
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED take over the manager's list with the stored modes, sync it to the
	 * service and refresh the rows and indicators. LOADED also saves the list and refreshes the
	 * seek bar; EXPANDED stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio51953_PlaylistManager.broadcast_PLAYLIST_LOADED
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// list; it is also true when the service has no list.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(
										playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist p = Audio51953_PlaylistManager
						.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null
							&& isPlayingCurrentPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if (Audio51953_PlaylistManager.broadcast_PLAYLIST_NOT_LOADED
					.equals(action)) {
				// When no list could be loaded, the resource arrays are expanded instead.
				expandPlaylist();
				return;
			} else if (Audio51953_PlaylistManager.broadcast_PLAYLIST_EXPANDED
					.equals(action)) {
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist p = Audio51953_PlaylistManager
						.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner started by expandPlaylist stops when expansion ends.
				stopRefreshProgress();
			} else if (Audio51953_PlaylistManager.broadcast_PLAYLIST_SAVED
					.equals(action)) {
			}
			else if (Audio51953_PlaylistManager.broadcast_ERROR
					.equals(action)) {
				// The status string must name a PlaylistStatus constant; only an expansion error
				// stops the spinner.
				String statusStr = intent
						.getStringExtra(Audio51953_PlaylistManager.extra_STATUS);
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}

		/**
		 * Brings the service in line with a newly loaded or expanded list. When the service holds
		 * no list, or one that is sameAs the activity's, the new list is simply handed over. When
		 * the service holds a different list that does not match the new one, it
		 * returns and the service keeps playing its own list. Otherwise the service's current
		 * track is carried over to the new list before the hand-over.
		 */
		private void syncServicePlaylist(Playlist newPlaylist) {
			// Nothing happens without a service or a new list. In both callers, playlist has just
			// been set to newPlaylist before this call.
			if (audioService != null && newPlaylist != null) {
				Playlist service = audioService.getPlaylist();
				if (service != null) {
					Playlist.ensureStore();
					if (!service.sameAs(playlist)) {
						if (!service.matches(newPlaylist)) {
							return;
						}
						// Keeps the service's index when it points at the service's current item.
						// Otherwise the method looks for that item in the new list, first as an
						// item and then by uri. Example: service index minus one and a current
						// item found only by uri at position 2 gives 2.
						int newIndex = service.getCurrentIndex();
						if (newIndex == -1
								|| !(AudioItem.isSameTrack(
										service.getItem(newIndex),
										audioService.getCurrentItem()))) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								newIndex = newPlaylist.indexOf(item);
								if (newIndex == -1) {
									newIndex = newPlaylist
											.indexOfUrl(item.url);
								}
							} else {
								newIndex = -1;
							}
						}
						// An index that is not valid in the new list leaves the new list's current
						// index as it was.
						if (newPlaylist.isValidIndex(newIndex))
							newPlaylist.setCurrentIndex(newIndex);
					}
					// The new list takes over the player's state.
					newPlaylist.playerState = audioService.getPlayerState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	/**
	 * Receives both ringtone results without acting on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SetRingtoneService.BROADCAST_RINGTONE_SET
					.equals(action)) {
			} else if (SetRingtoneService.BROADCAST_ERROR
					.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Records the request, then checks the storage permission. If the permission is missing, it
	 * either shows a rationale dialog whose OK requests it with the pending code, or requests it
	 * at once with type as the code; onRequestPermissionsResult finishes the job. If the
	 * permission is granted, it sets the sound now and clears the pending state.
	 */
	private void checkPermissionAndSet(int type, int itemIndex) {
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(Audio51953.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showOkCancelDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Prompt the user once the explanation
									// has been shown
									ActivityCompat.requestPermissions(
											Audio51953.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio51953.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Permission has already been granted.
			switch (type) {
			case REQUEST_PERMISSION_RING:
				setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_NOTIFICATION:
				setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_ALARM:
				setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Returns true below Android M, where no runtime check exists.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Audio51953.this);
		}
		return canWrite;
	}

	/**
	 * OK opens the system write-settings screen for this package, and onActivityResult with code
	 * 50 continues from there. Cancel, any other button or a dismissal drops the pending request.
	 */
	private void showWriteSettingsPermission(int requestType, int itemIndex) {
		pendingRequestCode = requestType;
		pendingItemIndex = itemIndex;
		showOkCancelDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev455241.app414934"));
							startActivityForResult(intent,
									REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Counts the device as capable unless the telephony manager reports PHONE_TYPE_NONE. It also
	 * counts as capable when there is no telephony manager.
	 */
	private boolean isPhoneCapable() {
		boolean isCapable = true;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telMgr != null) {
			if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isCapable = false;
			}
		}
		return isCapable;
	}

	/**
	 * The same listener receives both buttons and tells them apart by which.
	 */
	private void showOkCancelDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onPlaylistItemClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the activity's cursor first, then needs the adapter's item at that index; without one,
	 * nothing starts. The service gets this list and a start intent with the index. The cached
	 * title view is dropped so the next title lookup runs again, and the same intent is used to
	 * bind when the service is not bound.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPendingStart(false);
			Intent intent = new Intent(
					audioService.getStartAction(), null, Audio51953.this,
					audioService.getClass());
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				Audio51953.this.bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Group ids encode the action and item ids carry the row position, which onContextItemSelected
	 * reads back. The ringtone entry appears only on phone-capable devices.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu
						.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (isPhoneCapable()) {
					contextMenu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position; minus one goes to the superclass.
		int position = menuItem.getItemId();
		Intent intent;
		String description;
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		} else {
			switch (menuItem.getGroupId()) {
			// Ringtone, notification and alarm first need the write-settings permission, then the
			// storage permission checked in checkPermissionAndSet.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSet(
								REQUEST_PERMISSION_RING, position);
					} else {
						showWriteSettingsPermission(
								REQUEST_PERMISSION_RING, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSet(
								REQUEST_PERMISSION_NOTIFICATION, position);
					} else {
						showWriteSettingsPermission(
								REQUEST_PERMISSION_NOTIFICATION, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSet(
								REQUEST_PERMISSION_ALARM, position);
					} else {
						showWriteSettingsPermission(
								REQUEST_PERMISSION_ALARM, position);
					}
				}
				break;
			// Shares formatTrackLabel's text for the row, or the app-name fallback when that text
			// is empty.
			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item = playlist
								.getItem(position);
						if (item != null) {
							description = formatTrackLabel(item);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										AppIdProvider.getAppName(this, appId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									description);
							startActivity(intent);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Records the item and shows the wait dialog; preparing that dialog starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist
							.getItem(position);

					if (item != null) {
						item.source.isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download a downloadable, non-live item with autoplay on or off.
			// They use the bound cache service, or a DOWNLOAD intent to the cache service when it
			// is not bound.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null
							&& item.isDownloadable()
							&& !item.source
									.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(item.url,
									false, true);
						} else {
							Intent intent2 = new Intent(
									"com.mivorio.dev455241.app414934.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent2.putExtra(
									"com.mivorio.dev455241.app414934.extra.FROM_URI",
									item.url);
							intent2.putExtra(
									"com.mivorio.dev455241.app414934.extra.AUTOPLAY",
									true);
							startService(intent2);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null
							&& item.isDownloadable()
							&& !item.source
									.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(item.url,
									false, false);
						} else {
							Intent intent2 = new Intent(
									"com.mivorio.dev455241.app414934.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent2.putExtra(
									"com.mivorio.dev455241.app414934.extra.FROM_URI",
									item.url);
							intent2.putExtra(
									"com.mivorio.dev455241.app414934.extra.AUTOPLAY",
									false);
							startService(intent2);
						}
					}
				}
				break;
			// Cancels a download only through a bound cache service.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.url);
					}
				}
				break;
			// Both groups play the row.
			case 14:
			case 15:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current track of this list.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.getCurrentIndex() == position) {
						audioService.startIndex = 0;
						audioService.setPendingStart(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.getCurrentIndex() == position) {
						audioService.startIndex = 0;
						audioService.setPendingStart(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
			// Rewind seeks the playing row to 0 and resets its cached progress. For other rows
			// only the cached progress is reset, and only with a bound cache service.
			case 18:
				if (audioService != null && playlist != null) {
					boolean needUpdate = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.getCurrentIndex() == position) {
						audioService.startIndex = 0;
						audioService.setPendingStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
						}
						needUpdate = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(position), 0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly, or through a DELETE intent when the cache service
			// is unbound.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {

						if (cacheService != null) {
							cacheService.deleteCachedFile(item.url);
						} else {
							Intent intent2 = new Intent(
									"com.mivorio.dev455241.app414934.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent2.putExtra(
									"com.mivorio.dev455241.app414934.extra.FROM_URI",
									item.url);
							startService(intent2);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}

			// Every handled group reports the item as consumed.
			return true;
		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
	 * item adds a space and its uri. With no title, the uri alone is used. The result is wrapped
	 * in the listening_to string, or empty when there is neither.
	 */
	private String formatTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Other combinations follow the same pattern: artist and album B give "Song (A,
				// B)", album alone gives "Song (B)", and year alone gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isUrlBased()) {
					// Add remote URI
					if (!(title.length() == 0)) {
						title += " ";
					}
					title += item.url;
				}
				label = title;
			} else {
				// Use filename
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					label = item.url;
				}
			}
		}
		return label.length() == 0 ? label : getString(R.string.listening_to, label);
	}

	/**
	 * Any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * statusText is kept even when no title view exists, so it survives recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * With info, two line separators and the stream name are appended to the title when the name
	 * is non-empty. The stream block lists status, current and adjusted listeners, peak, maximum
	 * and bit rate on five lines. Without info only the title is kept. Artist, album and year are
	 * always emptied, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, ItemSelection info) {
		String shoutcast;
		// ItemSelection.empty() is compared by identity, so only that exact object counts as "no
		// info".
		if (info != null && info != ItemSelection.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getName().length() > 0
					? item.title + newline + newline + info.getName()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.streamingStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.adjustedCurrentListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitRate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.desc;
	}

	/**
	 * Clears the task and item at once, then posts the dialog work to the handler. That work
	 * removes the wait dialog, fills the fields, resets the scroll and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ItemSelection info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Needs mounted external storage, a valid row and a non-live item. Ringtones also need a
	 * phone-capable device, while notification and alarm sounds do not. The service gets the item,
	 * the playlist folder and the type.
	 */
	private void setRingtoneForItem(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (isPhoneCapable()
								|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									SetRingtoneService.EXTRA_AUDIO_ITEM,
									item);
							intent.putExtra(
									SetRingtoneService.EXTRA_AUDIO_FOLDER,
									playlist.folder);
							intent.putExtra(
									SetRingtoneService.EXTRA_RINGTONE_TYPE,
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The info dialog is built with an OK button that clears showingTrackInfo; the wait dialog is
	 * an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory
					.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);

			dialog = builder.setCancelable(false).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		// Cancelling the wait dialog cancels a running task and removes the dialog, so it is
		// rebuilt the next time it is shown.
		case 3:
			ProgressDialog waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = waitDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Each section shows its heading, divider line and text only when its text is non-empty, and
	 * hides all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(R.string.track_has_no_title);
					}
				}
				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Posting defers the scroll until the description has been laid out.
						final ScrollView sv = trackInfoView
								.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Preparing the wait dialog starts the fetch. A live stream whose uri isNewBadHtml gets
		// StreamInfoTask, and one already marked bad shows empty info at once. An asset gets
		// AssetInfoTask on its file descriptor, and anything else gets MetadataTask. Results go to
		// showTrackInfo, and a result that is not an ItemSelection becomes null.
		case 3:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (isNewBadHtml(item.url)) {
						trackInfoItem = item;
						TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoResult(Object info) {
								showTrackInfo(item, info instanceof ItemSelection ? (ItemSelection) info : null);
							}
						};
						StreamInfoTask shoutcastTask = new StreamInfoTask(callbacks);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, ItemSelection.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoResult(Object info) {
							showTrackInfo(item, info instanceof ItemSelection ? (ItemSelection) info : null);
						}
					};
					if (item.isAssetBased()) {
						AssetInfoTask loader = new AssetInfoTask(
								callbacks);
						trackInfoTask = loader;
						try {
							String filename = item.url;
							// Asset tracks are opened relative to the playlist's audio folder when
							// it is set. Example: folder "audio" and uri "a.mp3" open
							// "audio/a.mp3".
							// A dialog restored before the playlist has loaded has no folder yet.
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder)
									? folder + "/" + filename : filename;
							AssetFileDescriptor fd = getAssets()
									.openFd(path);
							loader.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							// An unreadable asset shows the dialog with only the title and
							// description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						MetadataTask infoTask = new MetadataTask(callbacks);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { item.url });
					}
				}
			} else {
				// With no item to fetch, the wait dialog is removed after this pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * With a refresh item, shows the spinner now and leaves progressActive false. Without one,
	 * sets progressActive so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshProgress() {
		boolean needProgressStart = true;
		if (refreshItem != null) {
			needProgressStart = false;
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
		progressActive = needProgressStart;
	}

	/**
	 * Also clears any deferred start.
	 */
	void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressActive = false;
	}

}
