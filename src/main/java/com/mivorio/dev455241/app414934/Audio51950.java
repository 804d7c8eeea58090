/*
 * Shows a playlist of audio tracks in a RecyclerView with a bar of playback controls, and drives a
 * bound AudioService for playback and a bound AudioCacheService for downloads. onCreate either
 * builds the playlist at once from resource arrays or, when the playlist is expandable, asks
 * Audio51950_PlaylistManager to load it; the manager answers through PlaylistManagerReceiver,
 * which installs the playlist, redraws the list and hands it to the service. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them. Shuffle
 * and repeat modes live in SharedPreferences and are copied into both the local and the service
 * playlists. Row context menus set ringtones after a write-settings and storage permission chain,
 * share or download tracks, or open a track info dialog that background tasks fill.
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
 * Acts as the click listener for every control button and, through PlaylistAdapter's listener
 * interfaces, for row clicks and row context menus; refreshList passes this activity to the
 * adapter in those roles.
 */
public class Audio51950 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener
{
    /**
     * Filled in playerConnection.onServiceConnected from the binder's serviceReference and cleared
     * in onDestroy; it stays null until the first bind completes, so every use checks it first.
     */
    private AudioService            audioService;
    /**
     * Each receiver field is non-null only while it is registered, between onStart and onStop; the
     * null check in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver    audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared in onStop; download, delete and progress
     * actions fall back to startService intents while it is null.
     */
    private AudioCacheService       cacheService;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one scan
     * runs per bind.
     */
    private CacheSyncTask           cacheSyncTask;
    private SetRingtoneReceiver     setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null until it is built in onCreate or delivered by the playlist manager; onServiceConnected
     * may swap it for the service's own instance when the two match.
     */
    private Playlist                playlist;
    /**
     * -1 means the id has not been fetched yet; onCreate fills it once from AppIdProvider, and it
     * is used only to name the app in share text.
     */
    int                             appId = -1;
    private CacheStore              pendingCache;

    //<editor-fold desc="Constancies">
    private static final int PERMISSION_REQUEST_SET_RINGTONE        = 1;
    /**
     * Codes 1 to 3 serve both as the requestPermissions request code and as the pending action
     * type held in permissionRequestType; 50 is the startActivityForResult code for the system
     * write-settings screen.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION    = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM           = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS      = 50;

    /**
     * Passed to the playlist manager as the file name for every load, save and expand request.
     */
    private static final String PLAYLIST_FILENAME = "Audio51950_playlist.json";

    /**
     * Given to each PlaylistExpander this activity builds, for the synchronous build and for
     * expansion.
     */
    private static final String STORAGE_KEY = "Audio51950/playlist_414934_455241_51950";

    // Preferences
    private static final String PREF_APPNAME = "com.mivorio.dev455241.app414934.AudioActivity";
    /**
     * Player state, list index and current track go to the activity's own getPreferences file,
     * while repeat and shuffle modes go to the shared file named by PREF_APPNAME.
     */
    private static final String PREF_PLAYER_STATE           = "playerState";
    private static final String PREF_LIST_INDEX             = "listIndex";
    private static final String PREF_CURRENT_TRACK          = "currentTrack";
    private static final String PREF_REPEAT_MODE            = "REPEAT_MODE";
    /**
     * The stored value is a ShuffleMode constant name, read back with valueOf in getShuffleMode.
     */
    private static final String PREF_SHUFFLE_MODE           = "PLAYLIST_MODE";
    /**
     * Used only as a Bundle key for lastBadHtml, not as a preference key.
     */
    private static final String PREF_LAST_BAD_7_HTML        = "LastBad7Html";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so dialog text, status
     * text and menu flags survive recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the parcelable pendingTrackItem; its presence in the bundle tells onCreate that a
     * track info fetch was in flight.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_IF_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Empty string used as the blank track title and as the start value of describeItem's subject.
     */
    private static final String DEF_VALUE = "";

    /**
     * Vertical scroll offset of the track info dialog's scroll view; showTrackInfo resets it to 0
     * for each new dialog, and onSaveInstanceState captures it so onPrepareDialog can scroll back.
     */
    int trackInfoScrollY;

    /**
     * These flags gate which row context menu entries are added and acted on, and whether the
     * share action appears in the options menu.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog; applyTrackInfo always sets artist, album and year to
     * empty, so those sections stay hidden for dialogs it fills.
     */
    String
                    trackInfoTitle,
                    trackInfoArtist,
                    trackInfoAlbum,
                    trackInfoYear,
                    trackInfoShoutcast,
                    trackInfoDescription;

    /**
     * The item whose info is being fetched; it is set before dialog 3 is shown, cleared when
     * results arrive or the fetch is cancelled, and saved in the bundle.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Volatile because the live-stream task listener writes it; it is also saved in and restored
     * from the instance bundle.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is up; its OK button and cancel listener clear it, and
     * onSaveInstanceState saves it so the dialog state survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager instead of built at once.
     */
    private boolean playlistExpandable;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sEnabled = true;

    /**
     * Created with the activity on the main thread, so runnables posted from task listeners run
     * dialog and view changes on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Alternates on each blink tick so the current-time text switches between shown and hidden.
     */
    private boolean blinkVisible = false;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Reset to false in onCreate; when true, onServiceConnected or refreshList starts playback at
     * index 0 and clears it.
     */
    private boolean refreshPending;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives;
     * onStop unbinds if either is true and resets both, so a bind still in progress is also
     * undone.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Rotation of the default display as recorded in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Set true when the framework retains a non-configuration instance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last non -1 background colour from onToolbarSwatchReady, applied to the controls bar.
     */
    private int toolbarColor;

    /**
     * Holds the result of bindService, so a failed bind is retried in the next onStart and onStop
     * only unbinds a successful one.
     */
    private boolean cacheBound;
    //</editor-fold>

    //<editor-fold desc="Dynamic and Runtime data">
    private SeekBar seekBar;

    /**
     * Starting tint used until applyToolbarColors runs in onCreate; primaryTint colours the play,
     * pause, skip and time controls and active mode indicators, secondaryTint the inactive ones.
     */
    private int primaryTint = -536870913,
                secondaryTint = -536870913;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshItem;   // Animated to show refresh in progress
    /**
     * Last text passed to setTrackTitle, saved in the bundle and compared with the no_track string
     * to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Each tick flips the current-time text between visible and invisible; startBlinking runs it
     * while paused and stopBlinking stops it and leaves the text visible.
     */
    private BlinkController blinkTimer  = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is looked up lazily in setCurrentTimeText, so a tick can fire before
            // it exists.
            if (null != currentTimeView)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Record which ringtone action and which playlist index a permission request belongs to, so
     * the result callbacks can finish it; both request paths write them.
     */
    private int permissionRequestType = -1,
                permissionRequestItem = -1;
    /**
     * One Toast is kept and its text replaced, so a new mode message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast               toast = null;
    //</editor-fold>

    @Override
    public void onCreate(Bundle bundle)
    {
        //<editor-fold desc="AUDIO SETUP">
        super.onCreate(bundle);

        // Setting the toolbar title here relies on the base onCreate having already set the
        // content view and toolbar.
        setToolbarTitle(R.string.Audio51950_activity_title);

        // Inflate the playback controls stub
        ViewStub stub = findViewById(R.id.music_controls);

        // The controls stub may be absent in some layouts; when present it is inflated with the
        // music_controls layout, and NO_ID keeps the inflated root's own id.
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();

            if (null == controls)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons are looked up lazily here and again in updatePlayPauseButtons, since they
        // only exist after the stub is inflated.
        if (null == playButton)
        {
            playButton = findViewById(R.id.play);
        }

        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }
        //</editor-fold>

        ImageButton b = null;

        // Prev, next, shuffle and repeat share onClick, which tells them apart by view id.
        b = findViewById(R.id.prev);

        if (null != b)
        {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.next);

        if (null != b)
        {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.indicator_shuffle);

        if (null != b)
        {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.indicator_repeat);

        if (null != b)
        {
            b.setOnClickListener(this);
        }

        // The recycler is assumed to be in the layout; fixed size lets it skip relayout when only
        // row contents change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appId is only fetched when still -1, so an id already set is not replaced.
        if (appId == -1)
        {
            appId = AppIdProvider.getId(this);
        }

        // True when the track info dialog was showing or a fetch was interrupted; it forces the
        // manager's max age to 0 below.
        boolean trackInfoPending;

        if (null != bundle)
        {
            trackInfoPending = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString(PREF_LAST_BAD_7_HTML);
            // A non-null item here means a track info fetch was running when the activity was
            // destroyed, so the info counts as pending.
            pendingTrackItem = bundle.getParcelable(KEY_GETTING_TRACK_INFO);

            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(KEY_STATUS_TEXT);

            // Restoring the status text also writes it to the title view, which setTrackTitle
            // looks up on demand.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean(KEY_START_PROGRESS_IF_READY);
            needRefreshAction = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        // No automatic playback is queued on a fresh create.
        refreshPending = false;

        // If the playlist isn't managed yet, either ask the manager to load it or build it right here.
        if(!Audio51950_PlaylistManager.isLoading(this))
        {
            // Whether the playlist is expandable is decided from the track types and track files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio51950_track_types,
                    R.array.Audio51950_track_files);

            if(playlistExpandable)
            {
                // An expandable playlist always needs the refresh action so the user can expand it
                // again.
                needRefreshAction = true;

                // The manager gets a max age of 0 when track info is shown or pending, otherwise
                // 86400000 ms, which is 24 hours.
                long maxAge = showingTrackInfo || trackInfoPending ? 0L : 86400000L;

                Intent loader = new Intent(
                        "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio51950_PlaylistManager.class);

                loader.putExtra(Audio51950_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                loader.putExtra(Audio51950_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);

                // The result arrives in PlaylistManagerReceiver: PLAYLIST_LOADED installs the
                // playlist, PLAYLIST_NOT_LOADED falls back to expandPlaylist.
                startService(loader);
            }
            // Not expandable, so build it synchronously.
            else
            {
                // storageKey is set before withTracks, and withTracks' return value replaces
                // expander, so later settings go to the object that build uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = STORAGE_KEY;
                expander = expander.withTracks(this, R.array.Audio51950_track_files,
                    R.array.Audio51950_track_titles,
                    R.array.Audio51950_track_descriptions,
                    R.array.Audio51950_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from SharedPreferences, so the built playlist starts with the user's
                // last shuffle and repeat choices.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // The first refreshList call creates the PlaylistAdapter around the new playlist.
                refreshList();
            }
        }
        else
        {
            // With the manager already loading, a fresh start recomputes the flags; after
            // recreation the values restored from the bundle are kept.
            if(null == bundle)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio51950_track_types,
                        R.array.Audio51950_track_files);

                needRefreshAction = playlistExpandable;
            }

            // The menu is not created yet here, so startRefreshProgress only records
            // startProgressWhenReady for onCreateOptionsMenu.
            if(Audio51950_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(
                this,
                findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (null != display)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the primary colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Capture Dialog-Menu Item long-click selection.
     * @param item The item that was selected.
     * @return True if processed, else false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist index, because onCreateTrackContextMenu passes the row
        // index as the item id; the group id selects the action.
        int     id = item.getItemId();

        // An item with id -1 has no row index, so it goes to the base class.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Groups Menu.FIRST to Menu.FIRST + 3 match the ringtone, notification, alarm and share
        // entries built in onCreateTrackContextMenu; the other numeric groups are handled by
        // number.
        switch (item.getGroupId())
        {
            // Ringtone setting first needs write-settings access; without it the type and index
            // are stored and the settings screen is offered, and onActivityResult resumes the
            // flow.
            case Menu.FIRST:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(
                                PERMISSION_REQUEST_SET_RINGTONE,
                                id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, id);
                    }
                }
                return true;

            case Menu.FIRST + 1:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(
                                PERMISSION_REQUEST_SET_NOTIFICATION,
                                id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, id);
                    }
                }
                return true;

            case Menu.FIRST + 2:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(
                                PERMISSION_REQUEST_SET_ALARM,
                                id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, id);
                    }
                }
                return true;

            // Share builds text from describeItem and falls back to a listening_to line with the
            // app name; a missing item or playlist shows a toast instead and no intent is sent.
            case Menu.FIRST + 3:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(id);

                        if (item1 != null)
                        {
                            String subject = describeItem(item1);

                            if (subject.length() == 0)
                            {
                                subject = getString(R.string.listening_to,
                                        AppIdProvider.getAppName(this, appId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).
                                    show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }

                    if (null != intent)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            // Dialog 3 is the progress dialog; its onPrepareDialog starts the info fetch for
            // pendingTrackItem, and the result later replaces it with dialog 2.
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);

                    if (item1 != null)
                    {
                        item1.source.isLiveStream();

                        pendingTrackItem = item1;
                        showDialog(3);
                    }
                }
                return true;

            // Download with autoplay: the bound cache service is used directly, otherwise a
            // DOWNLOAD intent with AUTOPLAY true starts the cache service.
            case 11:   // Download and begin playing
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(id);

                    // Only downloadable items that are not live streams can be downloaded; any
                    // other item leaves the action with no effect.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.startDownload(playlistItem.url, false, true);
                        }
                        else
                        {
                            Intent downloader = new Intent(
                                    "com.mivorio.dev455241.app414934.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloader.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", playlistItem.url);
                            downloader.putExtra("com.mivorio.dev455241.app414934.extra.AUTOPLAY", true);

                            startService(downloader);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Same as the group above but with autoplay false in both the direct call and the
            // intent.
            case 12:   // Download without playing
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(id);

                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.startDownload(playlistItem.url, false, false);
                        }
                        else
                        {
                            Intent downloader = new Intent("com.mivorio.dev455241.app414934.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloader.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI",
                                    playlistItem.url);

                            downloader.putExtra("com.mivorio.dev455241.app414934.extra.AUTOPLAY", false);

                            startService(downloader);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:   // Cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem playlistItem = playlist.getItem(id);

                    if (playlistItem != null)
                    {
                        cacheService.cancelDownload(playlistItem.url);
                    }
                }
                return true;

            // Both groups start playback from the chosen index through playTrackAt.
            case 14: // Play the playlist from here
            case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause is only sent when the service is playing this playlist and the index is
                // playable; startIndex and pending start are cleared first so the service does not
                // begin a queued start.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(id))
                {
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                return true;

            // Same checks and preparation as pause, but the service's stop action is sent.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(id))
                {
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                return true;

            // Restart: for the service's current playlist the player seeks to 0 and the cached
            // progress is reset; otherwise only the cached progress is reset, which needs the
            // cache service. Rows are redrawn only if one of these happened.
            case 18: // Restart from the beginning
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;

                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isPlayable(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(id), 0);
                        }

                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(id), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deleting goes through the bound cache service, or a DELETE intent when it is not
            // bound.
            case 19:   // Delete the cached file
                if(playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(id);

                    if(playlistItem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteCachedFile(playlistItem.url);
                        }
                        else
                        {
                            Intent deleter = new Intent(
                                    "com.mivorio.dev455241.app414934.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleter.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", playlistItem.url);

                            startService(deleter);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The context menu.
     * @param menu The menu to be created.
     * @param id The ID of it.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id)
    {
        // The menu is only built for a valid index; the header uses the track title, or a generic
        // title when the item is missing.
        if (playlist != null && playlist.isValidIndex(id))
        {
            AudioItem item = playlist.getItem(id);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The index is passed as the item id so onContextItemSelected can find the row
                // again; group 6 is the track info entry.
                menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is only offered on devices that report telephony, matching the
            // check in setRingtoneOrSound.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(Menu.FIRST, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(Menu.FIRST + 1, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(Menu.FIRST + 2, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(Menu.FIRST + 3, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * See if this differs from the last bad one.
     * @param html The HTML to check.
     * @return true if yes, else false.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        // lastBadHtml holds the URL of the last live stream whose info fetch failed. Returns
        // false for null, so a null URL is never fetched.
        return null != html && !html.equals(lastBadHtml);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //<editor-fold desc="Overridden methods">
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the dialog fields from the item and an optional stream selection;
     * ItemSelection.empty() is compared by reference and counts as no selection.
     */
    private void applyTrackInfo(AudioItem trackItem, ItemSelection selection)
    {
        StringBuilder sb;

        if (selection != null && selection != ItemSelection.empty())
        {
            String newline = System.getProperty("line.separator");

            // With a selection name, the title gets two line breaks and the name; for title
            // "Radio" and name "Live Set" the dialog title becomes Radio, a blank line, then Live
            // Set.
            trackInfoTitle = selection.getName().length() > 0
                    ? trackItem.title
                        + newline
                        + newline
                        + selection.getName()
                    : trackItem.title;

            // The stream block lists status (online when streamingStatus is non-zero), current and
            // adjusted listeners, peak, maximum and bit rate, one per line, with no trailing
            // break.
            sb = new StringBuilder();
            sb.append(getString((selection.streamingStatus != 0)
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline));
            sb.append(newline);

            sb.append(getString(R.string.metadata_current_listeners,
                    selection.currentListeners,
                    selection.adjustedCurrentListeners));
            sb.append(newline);

            sb.append(getString(R.string.metadata_peak_listeners, selection.peakListeners));
            sb.append(newline);

            sb.append(getString(R.string.metadata_max_listeners, selection.maxListeners));
            sb.append(newline);

            sb.append(getString(R.string.metadata_bitrate, selection.bitRate));

            trackInfoShoutcast = sb.toString();
        }
        else
        {
            // Without a selection the stream section is empty, so onPrepareDialog hides it.
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, so non-stream items still show their resource
        // description.
        trackInfoDescription = trackItem.desc;
    }

    /**
     * Called from task listeners, possibly off the UI thread; the task and pending item are
     * cleared at once so a recreation does not restart the fetch, and the dialog work is posted to
     * the main thread.
     */
    void showTrackInfo(final AudioItem trackItem, final ItemSelection selection)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog 3 is removed, not just dismissed, so the next showDialog(3) builds it
                    // again and calls onPrepareDialog to start a new fetch; dialog 2 is then
                    // filled by onPrepareDialog from the fields set here.
                    removeDialog(3);
                    applyTrackInfo(trackItem, selection);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(trackItem.url);
                }
            });
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName(){ return "Audio".toLowerCase() + "_event"; }

    /**
     * Builds share text, wrapped in the listening_to string. Example: title "Song", artist
     * "Band", album "Live" give "Song (Band, Live)". A URL-based item then gets a space and its
     * URL appended. With no title the URL alone is used; with neither, the subject is empty.
     */
    private String describeItem(AudioItem item)
    {
        String subject = DEF_VALUE;

        if (null != item)
        {
            String title = item.title;

            if (null != title && title.length() > 0)
            {
                subject = title;

                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    subject += " (";

                    if (hasArtist)
                    {
                        subject += item.artist;

                        if (hasAlbum)
                        {
                            subject += ", " + item.album;
                        }

                        if (hasYear)
                        {
                            subject += ", " + item.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        subject += item.album;

                        if (hasYear)
                        {
                            subject += ", " + item.year;
                        }
                    }
                    else if (hasYear)
                    {
                        subject += item.year;
                    }

                    subject += ")";
                }

                if (item.isUrlBased())
                {
                    if (subject.length() > 0)
                    {
                        subject += " ";
                    }

                    subject += item.url;
                }
            }
            else
            {
                if (item.url != null && item.url.length() > 0)
                {
                    subject = item.url;
                }
            }
        }

        // An empty subject is returned unwrapped so callers can test its length and substitute the
        // app-name fallback.
        return subject.length() == 0 ? subject : getString(R.string.listening_to, subject);
    }

    /**
     * Now create the ringtone with proper permissions.
     * @param type The permission request type.
     * @param id   item ID to use.
     */
    private void setRingtoneWithPermission(int type, int id)
    {
        // Kept in fields so the request can resume from onRequestPermissionsResult or
        // onActivityResult. -1 in either field means no request is pending. Storage access is
        // checked first.
        permissionRequestType = type;
        permissionRequestItem = id;

        // Are we allowed to write to external storage?
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // See if we need to explain the whole thing
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // On OK the storage permission is requested with the stored type as request code,
                // so onRequestPermissionsResult can tell which sound to set; Cancel or any other
                // button clears the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio51950.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestItem = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // User clicked nothing so cancel the request
                                permissionRequestType = -1;
                                permissionRequestItem = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, onCancelListener);
                return;
            }

            // Go ahead and request it
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Storage access is already granted, so the sound is set at once and the pending request
        // is cleared below.
        switch (type)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setRingtoneOrSound(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setRingtoneOrSound(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setRingtoneOrSound(id, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestType = -1;
        permissionRequestItem = -1;
    }

    //<editor-fold desc="Confirm/deny settings modify">
    /**
     * Ask the user to allow modifying system settings.
     */
    private void requestWriteSettingsPermission(int type, int id)
    {
        // Type and index are stored before the dialog so onActivityResult can resume
        // setRingtoneWithPermission after the settings screen returns.
        permissionRequestType = type;
        permissionRequestItem = id;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for changing system settings for this package;
                        // the outcome is rechecked in onActivityResult under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455241.app414934"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionRequestItem = -1;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // User clicked nothing so cancel the request
                permissionRequestType = -1;
                permissionRequestItem = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, onCancelListener);
    }

    /**
     * Show an OK/Cancel confirm dialog.
     * @param listener Action handler.
     * @param onCancelListener Cancel handler.
     * @param builderTitle The text to show.
     */
    private void showConfirmDialog(String          builderTitle,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument; a
        // cancel via back or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(builderTitle)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Before Android M there is no separate write-settings grant, so true is returned without a
     * check.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    //</editor-fold>

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // showPlay is true only when playing and the service holds this playlist; in that case the
        // play button is hidden and pause shown. If the service plays another playlist, play is
        // shown even while audio runs.
        boolean showPlay = isPlaying && isPlayingCurrentPlaylist();

        if (null == playButton)
        {
            playButton = findViewById(R.id.play);
        }

        if (null != playButton)
        {
            if (showPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (null != pauseButton)
        {
            if (showPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (null != view)
        {
            int id = view.getId();

            // Play hands this playlist to the service, then sends the start action with the
            // current index (0 without a playlist) and player type 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getStartAction(),
                            null,
                            this,
                            audioService.getClass());

                    intent.putExtra(AudioService.EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local index moves and rows are redrawn to show the new current row.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if (null != playlist)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if (null != playlist)
                {
                    // If not playing, the user's choice is the final one
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes; any mode other than SEQUENTIAL is treated
                // as on and turned off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)    // SEQUENTIAL -> SHUFFLE
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else // SHUFFLE -> SEQUENTIAL
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:       // OFF -> ONE TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK: // ONE TRACK -> ALL TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS: // ALL TRACKS -> OFF
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Is this playlist the one the audio service is playing?
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and commits
     * it synchronously so getRepeatMode reads it back at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String alert)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Persist the new mode
        SharedPreferences prefs = getSharedPreferences(PREF_APPNAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (null != alert && alert.length() > 0)
        {
            showToast(alert);
        }
    }

    /**
     * The stored name defaults to OFF; valueOf throws IllegalArgumentException for a stored name
     * that is not a RepeatMode constant. The fallbacks below only run when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREF_APPNAME, MODE_PRIVATE);

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (null == mode)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    //<editor-fold desc="Options menu">
    /**
     * Create the options menu.
     * @param menu The menu to be created.
     * @return true if created OK, else false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is pinned to the action bar with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //<editor-fold desc="Options menu process selection">
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;

        switch (item.getItemId())
        {
            // Always answers with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
                        show();
                break;

            // The list position is saved before expanding so refreshList can scroll back to it
            // afterwards.
            case R.id.refresh:
                savePlayerPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat menu choices need a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_all:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    processed = false;
                }
                break;

            // The subject starts from the service's current title unless it is the no_track text,
            // then appends the URL of a URL-based item; without a service track the current
            // playlist item is described; an empty result falls back to the app name.
            case R.id.share:    // Progressively refine the subject
                String subject = "";

                if (audioService != null && audioService.hasTrack())
                {
                    // Use the current track data
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        subject = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isUrlBased())
                    {
                        if (subject.length() > 0)
                        {
                            subject += " ";
                        }

                        subject += item1.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                {
                    // Use the current playlist item data
                    subject = describeItem(playlist.getCurrent());
                }

                if (subject.length() == 0)
                {
                    subject = getString(R.string.listening_to, AppIdProvider.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                break;

            // The shuffle choices are applied here but still reported as unprocessed, so the base
            // class also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intentStop = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intentStop);
                }
                break;

            default:
                processed = false;
                break;
        }

        if (!processed)
        {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Apply the shuffle mode to the playlist and to the service's playlist, then persist it.
     * @param mode The new shuffle mode.
     * @param message Shown as a toast if not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Shuffling a playlist reorders it immediately; switching back to SEQUENTIAL only changes
        // the mode.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is shuffled only when sameTracks is false for the local playlist,
        // or when there is no local playlist.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.sameTracks(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Persist the new mode
        SharedPreferences prefs = getSharedPreferences(PREF_APPNAME, MODE_PRIVATE);

        // Committed synchronously so getShuffleMode and the indicators read the new mode at once.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor)
            {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain icon with the secondary tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the primary tint as the last filter
     * set.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView t = findViewById(R.id.indicator_repeat);

        if (null != t)
        {
            switch (mode)
            {
                case OFF:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    t.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    t.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    t.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    t.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    t.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton t = findViewById(R.id.indicator_shuffle);

        if (null != t)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    t.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only retints the current icon, so the drawable set by an earlier
                // SEQUENTIAL state stays.
                case SHUFFLE:
                    t.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    t.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are drawn from the modes in SharedPreferences.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Mirrors getRepeatMode: the stored name defaults to SEQUENTIAL and valueOf throws for a name
     * that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREF_APPNAME, MODE_PRIVATE);

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (null == mode)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored shuffle mode each time the menu is
        // shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (null != shuffleItem)
        {
            SubMenu submenu = shuffleItem.getSubMenu();

            if (null != submenu)
            {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem item = submenu.findItem(id);

                if (null != item)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (null != repeatItem)
        {
            SubMenu submenu = repeatItem.getSubMenu();

            if (null != submenu)
            {
                // Repeat entries default to off; ONE_TRACK and ALL_TRACKS pick the single and all
                // entries.
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = submenu.findItem(id);

                if (null != item)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    //</editor-fold>

    //</editor-fold>

    //<editor-fold desc="Activity and Fragment lifecycle">

    //<editor-fold desc="onStart()">
    /**
     * Bind the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the current player type configured in Preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart or playTrackAt does not
        // bind again before the connection arrives; the intent carries the start action and player
        // type 0.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent audioIntent = new Intent(
                AudioService.ACTION_START,
                null,
                this,
                AudioService.class);

            audioIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound records whether the bind succeeded, so a failed bind is retried on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver)
        {
            // Service state, position, title, track and error broadcasts are all registered
            // through AudioCacheService.registerLocalReceiver with the default category.
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                AudioCacheService.registerLocalReceiver(this, audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver)
        {
            // Results from SetRingtoneService arrive here; the receiver takes no action on them.
            IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
            filter.addAction(SetRingtoneService.BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                AudioCacheService.registerLocalReceiver(this, setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver)
        {
            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager
            // drive PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(Audio51950_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio51950_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio51950_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio51950_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio51950_PlaylistManager.BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                AudioCacheService.registerLocalReceiver(this, playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this only disables the seek bar; onServiceConnected calls it
        // again.
        updateSeekBar();
    }
    //</editor-fold>

    //<editor-fold desc="onStop()">
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save unless the playlist manager is already doing it.
        if (playlistExpandable && !Audio51950_PlaylistManager.isSaving(this))
        {
            // An expandable playlist is saved on stop unless the manager is already saving it.
            savePlaylist();
        }

        if (null != cacheSyncTask)
        {
            // The scan holds a reference to this activity, so it is cancelled when the services
            // are released.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a bind that has not connected yet; both flags are then reset
            // so onStart binds again.
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // unbindService does not trigger onServiceDisconnected, so the reference is cleared
            // here.
            cacheService = null;
        }

        if (null != audioServiceReceiver)
        {
            // Each receiver is unregistered and its field nulled so onStart registers a fresh one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping cached views makes setTrackTitle and updateSeekBar look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }
    //</editor-fold>

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running info fetch is cancelled so its listener does not post dialog work for a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
    }

    //<editor-fold desc="onPause()">
    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playlist state are written on every pause, so refreshList can
        // scroll back later.
        savePlayerPosition();
        retainingInstance = false;
    }
    //</editor-fold>

    //<editor-fold desc="onResume()">
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    //</editor-fold>

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //<editor-fold desc="onSaveInstanceState()">
    /**
     * Do saving stuff.
     * @param bundle The bundle. Not null.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // A fetch in flight is saved so onCreate can mark the info as pending after recreation.
        if (null != pendingTrackItem)
        {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        bundle.putString(PREF_LAST_BAD_7_HTML, lastBadHtml);

        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read only while the dialog is up; otherwise the last value in
        // trackInfoScrollY is not written.
        if (showingTrackInfo && null != trackInfoView)
        {
            // Save SV scroll position
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (null != scrollview)
            {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(KEY_START_PROGRESS_IF_READY, startProgressWhenReady);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        bundle.putString(KEY_STATUS_TEXT, statusText);
    }
    //</editor-fold>

    //<editor-fold desc="onRestoreInstanceState()">
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }
    //</editor-fold>
    //</editor-fold>

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no background colour was found, so only the tints are reapplied; a real colour
        // is also applied to the controls bar.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // A foreground of -1 makes applyToolbarColors fall back to the theme's primary colour.
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Retries loading the content ad into the same container used in onCreate.
        AdLoader.load(
                this,
                findViewById(R.id.contentAdLayout));
    }

    //<editor-fold desc="User interaction">

    //<editor-fold desc="Playlist item selected">
    @Override
    public void onPlaylistItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void showToast(String message)
    {
        if (null != message && message.length() > 0)
        {
            // Reuses one Toast so rapid mode changes replace the message instead of stacking
            // toasts.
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
    //</editor-fold>

    //</editor-fold>

    //<editor-fold desc="Handle streaming service actions and broadcasts">

    //<editor-fold desc="Service connection">
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder holding a reference to the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            updateSeekBar();

            // A paused service starts the blinking time display at once.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            if (null != playlist && null != audioService)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already has a non-empty playlist, a matching local playlist is
                // replaced by the service's instance so both share index and state; a non-matching
                // one is left as is and the service keeps its own.
                if (null != servicePlaylist && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Take over the service's copy of the playlist
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (null != adapter)
                        {
                            adapter.updatePlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Push the playlist to the service since it has none
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                }

                // A playback start queued with refreshPending runs now that the service is
                // available.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    //</editor-fold>

    //<editor-fold desc="Cache service connection">
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder's serviceReference gives the AudioCacheService instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // Asks the cache service for this activity's cache data file before the scan starts.
            cacheService.requestFile("Audio51950_cache.dat");

            // The scan gets a reference to this activity and runs in the background; onStop
            // cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio51950.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCache = null;
        }
    };
    //</editor-fold>

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are resumed on restart only for an expandable playlist.
        if (playlistExpandable)
        {
            AdLoader.resume();
        }
    }

    //<editor-fold desc="Class listeners">
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // No feedback is shown for either result.
            if (SetRingtoneService.BROADCAST_RINGTONE_SET.equals(action))
            {
            }
            else if (SetRingtoneService.BROADCAST_ERROR.equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // updateService is decided against the old local playlist, before it is replaced: it
            // is false when there is no service or the service plays a different playlist. A
            // service with no playlist still receives the new one.
            boolean updateService = true;

            if (Audio51950_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }

                // Modes are read from preferences and copied onto the loaded playlist, so the
                // user's current choices win over the saved ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio51950_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist carries the service's current track index and player state
                    // over to the new playlist before it is shown.
                    adoptPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The newly installed playlist is handed back to the manager and saved.
                    savePlaylist();

                    if (updateService)
                    {
                        // audioService is known to be non-null here, because updateService is
                        // false whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if (Audio51950_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // No saved playlist could be loaded, so it is built again by expanding the
                // resource arrays.
                expandPlaylist();
            }
            else if (Audio51950_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio51950_PlaylistManager.getCurrentPlaylist();

                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after an expansion broadcast even when the manager returns no
                // playlist.
                stopRefreshProgress();
            }
            else if (Audio51950_PlaylistManager.BROADCAST_ERROR.equals(action))
            {
                String status = intent.getStringExtra(Audio51950_PlaylistManager.EXTRA_STATUS);

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only expansion failures stop the spinner;
                    // save and load failures are ignored here.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingCurrentPlaylist())
            {
                if (AudioService.BROADCAST_STATE_CHANGED.equals(action))
                {
                    String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                    intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);

                    // valueOf throws if the state extra is missing or is not a PlayerState name.
                    switch (AudioService.PlayerState.valueOf(state))
                    {
                        // While preparing, the title comes from the service, the pause button
                        // shows, blinking stops and position and time reset to zero.
                        case Preparing:
                            if (null != audioService)
                            {
                                setTrackTitle(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (null != seekBar)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // On stop the seek bar and time reset and the title is blanked, except
                        // when it already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle(DEF_VALUE);
                            }

                            break;

                        // updateSeekBar reads the duration and position and, while playing,
                        // restarts the one-second progress ticker.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after each state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action))
                {
                    if (null != seekBar)
                    {
                        // Position updates move the bar and the time text together; they are
                        // dropped while the seek bar is not looked up.
                        int seekPosition = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
                {
                    String title = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);

                    // An empty text becomes the no_track string; with the service stopped, a
                    // non-empty text is replaced by a blank title unless the title already shows
                    // no_track.
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            title = DEF_VALUE;
                        }
                    }

                    setTrackTitle(title);
                }
                else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action))
                {
                    // Nothing to do
                }
                else if (AudioService.BROADCAST_ERROR.equals(action))
                {
                    // Error messages replace the track title; a broadcast without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts are not acted on here.
        }
    }
    //</editor-fold>
    //</editor-fold>

    //<editor-fold desc="Player interaction">
    private void startBlinking()
    {
        if (null != blinkTimer)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping needs the time view, and it is left visible so a stop during a hidden tick does
        // not leave the time blank.
        if (null != blinkTimer && null != currentTimeView)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and the time text; the bar is looked up if it was dropped in onStop.
     */
    private void resetSeekBar()
    {
        if (null == seekBar)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (null != seekBar)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    //<editor-fold desc="Show/hide seek and text as needed">
    private void updateSeekBar()
    {
        // The bar is looked up on each call and disabled whenever the service is not playing this
        // playlist.
        seekBar = findViewById(R.id.seekbar);

        if (null == seekBar)
        {
            return;
        }
        else if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            // The bar's maximum is the service's duration, so progress values are in the same
            // units as the positions it reports.
            seekBar.setMax(audioService.getDuration());

            if (null == trackTitleView)
            {
                setTrackTitle(audioService.getTitle());
            }

            int seekPosition = audioService.getPosition();

            // A position of -1 means none is known and is shown as 0:00; a duration of -1 is
            // handled the same way.
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.format(seekPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();

            if (duration != -1)
            {
                setTotalTimeText(TimeFormat.format(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                // Queue the next position update one second later
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        //<editor-fold desc="Handle seek start/stop">
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Change position and time display as progress changes on user drag
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && (audioService != null))
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            // Do nothing when tracking starts
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            // Do nothing when tracking stops
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        //</editor-fold>

        updatePlayPauseButtons(audioService.isPlaying());
    }
    //</editor-fold>

    //<editor-fold desc="Seek work">
    // Update position on ticks and re-queue if still playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Re-posts itself every second while the service is playing and stops once playback
            // stops, the service is gone or the seek bar is dropped.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        // A position of -1 is passed to the bar, which clamps it to 0, and the
                        // time text shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Queue the next position update one second later
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    //</editor-fold>

    private void        setCurrentTimeText(String timetext)
    {
        // The view is looked up on first use and kept until onStop drops it.
        if (null == currentTimeView)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (null != currentTimeView)
        {
            currentTimeView.setText(timetext);
        }
    }

    private void        setTotalTimeText(String timetext)
    {
        if (null == totalTimeView)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (null != totalTimeView)
        {
            totalTimeView.setText(timetext);
        }
    }

    private void        setTrackTitle(String titleText)
    {
        // The text is stored even when the view is missing, so it is saved in the bundle and shown
        // after recreation.
        statusText = titleText;

        if (null == trackTitleView)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (null != trackTitleView)
        {
            trackTitleView.setText(titleText);
        }
    }

    private void applyToolbarColors(int color)
    {
        // With -1 the primary tint comes from the toolbar theme; a theme id of 0 leaves the
        // previous tint in place. Any other value is used as is.
        if (color == -1)
        {
            int themeResId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                primaryTint = ThemeAttributes.getPrimaryColor(ThemeAttributes.getTheme(this, themeResId));
            }
        }
        else
        {
            primaryTint = color;
        }

        // The secondary tint starts equal to the primary and is replaced by the theme's secondary
        // colour when a toolbar theme exists.
        secondaryTint = primaryTint;

        int themeResId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            secondaryTint = ThemeAttributes.getSecondaryColor(ThemeAttributes.getTheme(this, themeResId), primaryTint);
        }

        ImageView play = findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryTint);
        }

        TextView timeCurrent = findViewById(R.id.time_current);

        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryTint);
        }

        ImageView prev = findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);

        if (timeTotal != null)
        {
            timeTotal.setTextColor(primaryTint);
        }
    }

    // Start playing the playlist at the given index
    private void playTrackAt(int playIndex)
    {
        // The local index moves even if playback cannot start, so the list shows the chosen row as
        // current.
        if (null != playlist)
        {
            playlist.setCurrentIndex(playIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Playback starts only when the adapter has an item at that index and the service is
        // available; the service gets this playlist and a start intent with the index.
        if ((adapter != null ? adapter.getItem(playIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingStart(false);

            Intent startIntent =  new Intent(audioService.getStartAction(),
                                             null,
                                             this,
                                             audioService.getClass());

            startIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, playIndex);
            startService(startIntent);

            // The title view is dropped so the next update looks it up again.
            trackTitleView = null;

            // If not yet bound, the start intent is also used to bind; onServiceConnected then
            // refreshes the seek bar, so it is skipped here.
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    //</editor-fold>

    //<editor-fold desc="New ringtone handling">
    private String getRingtoneTypeName(int type)
    {
        // Maps the RingtoneManager type to a display name and throws IllegalArgumentException for
        // any other value.
        int id = 0;

        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setRingtoneOrSound(int aItemID, int aRingtoneType)
    {
        // External storage must be mounted; otherwise a toast names the requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (null != playlist)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(aItemID))
                {
                    item = playlist.getItem(aItemID);
                }

                if (item != null)
                {
                    // Live streams cannot become ringtones, notifications or alarms; a toast
                    // explains which type was refused.
                    if (!item.source.isLiveStream())
                    {
                        // The ringtone type needs telephony; notification and alarm sounds are
                        // allowed without it.
                        if (hasTelephony() || aRingtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setter = new Intent(
                                    this,
                                    SetRingtoneService.class);

                            // SetRingtoneService receives the item, the playlist folder and the
                            // type, and reports back through the SetRingtoneReceiver broadcasts.
                            setter.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
                            setter.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
                            setter.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, aRingtoneType);
                            startService(setter);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).
                                show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(aRingtoneType)),
                                Toast.LENGTH_LONG).
                                show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).
                            show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(aRingtoneType)),
                    Toast.LENGTH_LONG).
                    show();
        }
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A device that returns no TelephonyManager is treated as having telephony.
        if (null == telephonyManager)
        {
            hasTelephony = true;
        }
        else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = true;
        }

        return hasTelephony;
    }
    //</editor-fold>

    //<editor-fold desc="Permission result handler">
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch(requestCode)
        {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                // Write access is rechecked after the settings screen; the ringtone flow resumes
                // only with both stored values set, otherwise the pending request is cleared.
                if (canWriteSettings())
                {
                    if (permissionRequestType != -1 && permissionRequestItem != -1)
                    {
                        setRingtoneWithPermission(permissionRequestType, permissionRequestItem);
                    }
                }
                else
                {
                    permissionRequestType = -1;
                    permissionRequestItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Process permission request results
     * @param requestCode   The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions   The requested permissions.
     * @param grantResults  The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // An empty grantResults means the request was interrupted and is treated as
                // denied.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The stored index picks the item, since the request code only carries the
                    // action type.
                    setRingtoneOrSound(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including those passed to the
        // base class.
        permissionRequestType = -1;
        permissionRequestItem = -1;
    }
    //</editor-fold>

    //<editor-fold desc="Dialogs">
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each dialog section is shown only when its text is non-empty and otherwise hidden with
        // its heading and divider line.
        if (id == 2) // show track info
        {
            if (showingTrackInfo && null != trackInfoView)
            {
                View view;

                TextView title = trackInfoView
                        .findViewById(R.id.title_text);

                if (null != title)
                {
                    // An empty or missing title is shown as the track_has_no_title string.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);

                View line = trackInfoView.findViewById(R.id.artist_line);

                TextView text = trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != text)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != view)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                text = trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != view)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                text = trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != view)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                text = trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != view)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                //<editor-fold desc="Update description in track info dialog">
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                text = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (null != view)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out, otherwise the offset could exceed the content height.
                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);

                        if (null != scrollview)
                        {
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (null != view)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                //</editor-fold>
            }
        }
        else if (id == 3) // wait while track info is fetched
        {
            // Dialog 3 starts the fetch for the pending item when it is prepared, so showing it is
            // what triggers the task.
            final AudioItem item = pendingTrackItem;

            if (null != item)
            {
                if (item.source.isLiveStream())
                {
                    // A live stream URL equal to the last failed one skips the fetch and shows the
                    // dialog with an empty selection at once.
                    if (isDifferentFromLastBad(item.url))
                    {
                        pendingTrackItem = item;

                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoResult(Object result)
                            {
                                if (result instanceof ItemSelection)
                                {
                                    showTrackInfo(item, (ItemSelection) result);
                                }
                                else
                                {
                                    // Any result other than an ItemSelection marks this URL as
                                    // failed, so the next request for it skips the fetch.
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, ItemSelection.empty());
                                }
                            }
                        });

                        trackInfoTask = streamTask;
                        streamTask.execute(item.url);
                        // Returns so the empty-selection path below does not also run.
                        return;
                    }

                    showTrackInfo(item, ItemSelection.empty());
                }
                else
                {
                    // For files the task's result is not used; the dialog is shown with an empty
                    // selection once the task reports back.
                    pendingTrackItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoResult(Object result)
                        {
                            showTrackInfo(item, ItemSelection.empty());
                        }
                    };

                    // Asset files are opened through the asset manager, prefixed by the playlist
                    // folder when one is set; folder "audio" and url "a.mp3" open "audio/a.mp3".
                    if (item.isAssetBased())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String fileName = item.url;
                            // A dialog restored before the playlist has loaded has no folder yet.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // is shown from the item alone, posted so it runs after this prepare
                            // call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, ItemSelection.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other sources are read by MetadataTask from the item URL.
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                    }
                }
            }
            else
            {
                // No pending item, as after a cancelled fetch, so the progress dialog is removed
                // and a toast shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio51950.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).
                                    show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog rc = null;

        switch (id)
        {
            case 2:
                // A new view is inflated each time the dialog is created and kept in trackInfoView
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                // Not cancelable, so back does not close it; the OK button clears
                // showingTrackInfo.
                rc = new AlertDialog.Builder(this)
                        .setCancelable(false)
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task, clears the pending item and removes the
                // dialog so it is built again next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                rc = progressDialog;
                break;
            default:
                rc = super.onCreateDialog(id);
                break;
        }

        return rc;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    //</editor-fold>

    //<editor-fold desc="Scanning the cache">
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are scanned; it must be set before execute.
         */
        Audio51950 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;

            // Scans only with both a playlist and a bound cache service; otherwise it reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per scan from CachePreferences.
                boolean keepIfWifi = CachePreferences.isAutoCache();
                boolean autocache = CachePreferences.isQueuedCache();

                if (activity.audioService != null)
                {
                    boolean matchesPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With the service on another playlist, an empty item is used so no row counts
                    // as the playing one.
                    AudioItem playingItem = matchesPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String itemUrl = item.url;
                            boolean  isPlayingItem = item.isSameAs(playingItem);

                            if (activity.cacheService.contains(itemUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                                // Downloaded items only stay marked so if kept and the file exists
                                if (cacheItem.downloaded && !(keepIfWifi && isCachedFile(activity, itemUrl)))
                                {
                                    // The downloaded flag is cleared unless keepIfWifi is on and
                                    // the cached file exists; for example, with keepIfWifi off
                                    // every downloaded item is reset.
                                    activity.cacheService.setDownloaded(itemUrl, false);
                                    dataChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued items start downloading when autocache is on, if they are
                                // downloadable and not live.
                                if (autocache && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!matchesPlaying || !isPlayingItem))
                                {
                                    // Not the playing item, so it is stopped
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                                    // An item still marked playing or streaming that the service
                                    // is not playing is marked stopped.
                                    dataChanged = true;
                                }
                            }

                            // The playing item's status follows the service: streaming or playing
                            // while it plays, paused while paused.
                            if (matchesPlaying && isPlayingItem)
                            {
                                CacheItem.CacheStatus newStatus;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused, so the status is left unchanged
                                    // and the loop moves to the next item.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }

                                activity.cacheService.setStatus(itemUrl, newStatus);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the downloaded flags are checked.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String itemUrl = item.url;

                            if (activity.cacheService.contains(itemUrl)
                                    && activity.cacheService.getItem(itemUrl).downloaded
                                    && !(keepIfWifi && isCachedFile(activity, itemUrl)))
                            {
                                activity.cacheService.setDownloaded(itemUrl, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            // The boxed result tells onPostExecute whether any cache entry changed.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object data)
        {
            Boolean boolData = (Boolean) data;

            // Rows are redrawn only when the scan changed something and was not cancelled.
            if (!isCancelled() && boolData && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean isCachedFile(Audio51950 activity, String itemUri)
    {
        // True only when the cache service is bound, the URI is non-empty and the cache path for
        // it exists on disk.
        return activity.cacheService != null && itemUri != null && itemUri.length() > 0
                && new File(activity.cacheService.getFilePath(itemUri)).exists();
    }
    //</editor-fold>

    //<editor-fold desc="Media service">
    private void startRefreshProgress()
    {
        // Without a menu item yet, the spinner is only flagged and onCreateOptionsMenu starts it.
        boolean pending = false;

        // If there is a refresh item, start its progress now
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        else // Start it once the menu is ready
        {
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    void stopRefreshProgress()
    {
        // Clears the action view and the pending flag, so a spinner flagged for later is also
        // cancelled.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    void refreshList()
    {
        // Creates the adapter on first use and afterwards only swaps in the current playlist.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio51950));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (null != adapter)
            {
                adapter.updatePlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Scrolls back to the first fully visible index stored by savePlayerPosition, or to
            // the top if none was stored.
            int pos = prefs.getInt(PREF_LIST_INDEX, 0);

            // Scroll to the saved position
            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(pos);
            }
        }

        // A queued start plays from index 0 when the service is preparing, or is paused on another
        // playlist; refreshPending is cleared either way.
        if (refreshPending && playlist != null && audioService != null)
        {
            boolean playingCurrent = playlist.matches(audioService.getPlaylist());

            if (audioService.isPreparing() || (audioService.isPaused() && !playingCurrent))
            {
                playTrackAt(0);
            }

            refreshPending = false;
        }
    }

    private void expandPlaylist()
    {
        // The base playlist is built with the stored modes and handed to the manager statically
        // before the service starts, since the manager reads it through getCurrentPlaylist.
        Intent expander = new Intent(
            "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio51950_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = STORAGE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio51950_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets the resource ids of the track arrays and the file name, and is told to
        // save after expanding.
        expander.putExtra(Audio51950_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio51950_track_files);
        expander.putExtra(Audio51950_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio51950_track_titles);
        expander.putExtra(Audio51950_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio51950_track_descriptions);
        expander.putExtra(Audio51950_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio51950_track_types);
        expander.putExtra(Audio51950_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        expander.putExtra(Audio51950_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(expander);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshProgress();
    }

    private void savePlayerPosition()
    {
        // Save the first visible list position and the playlist state
        if (layoutManager != null)
        {
            // NO_POSITION, as with an empty list, is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, pos);

                    if (playlist != null)
                    {
                        // Player state is stored by enum name and the current index as is.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent loader = new Intent(
                "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.action.SAVE",
                null,
                this,
                Audio51950_PlaylistManager.class);

        loader.putExtra(Audio51950_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);

        // The manager reads the playlist from its static slot, so it is set before the SAVE
        // request starts.
        Audio51950_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loader);
    }

    private void adoptPlaylist(Playlist updated)
    {
        // Pushes the updated playlist to the service, first carrying over its current track and
        // player state when the service has a playlist.
        if (audioService != null && updated != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // ensureStore is called before the playlists are compared.
                Playlist.ensureStore();

                // If the service's playlist differs from the local one and does not match the
                // update, the service is left alone and nothing is pushed.
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.matches(updated))
                    {
                        return;
                    }

                    // Keep the index of the item the service is playing
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept if it still points at the item being played;
                    // otherwise the item is looked up in the update by item, then by URL. For
                    // example, index 4 pointing at another track leads to indexOf, and -1 from
                    // both lookups leaves the update's index unchanged.
                    if (currentIndex == -1 ||
                        !AudioItem.isSameTrack(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = updated.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                // Try to match by URI only
                                currentIndex = updated.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (updated.isValidIndex(currentIndex))
                    {
                        updated.setCurrentIndex(currentIndex);
                    }
                }

                // The update takes the service's player state so the list shows the right play
                // state.
                updated.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(updated);
            audioService.startIndex = 0;
        }
    }
    //</editor-fold>

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Analytics type name for this screen.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Audio51950_activity_title);
    }
}
