/*
 * Shows a playlist screen: a list of tracks, a control bar with play, pause, previous, next and a
 * seek bar, shuffle and repeat toggles, and a context menu per row for sharing, downloading, track
 * info and setting a track as ringtone, notification or alarm sound. onStart binds AudioService
 * and AudioCacheService and registers three local receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters them. The playlist is either built directly from resource arrays
 * or delivered by Audio51952_PlaylistManager broadcasts, and it is lined up with the bound
 * AudioService's playlist. Shuffle and repeat modes are stored by name in a private preference
 * file that the indicators, menus and playlists read back. Track info goes through a loading
 * dialog whose prepare step starts an async loader, whose listener then fills the trackInfo fields
 * and shows the info dialog.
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

import com.mivorio.dev455241.app414934.CacheItem.CacheStatus;
import com.mivorio.dev455241.app414934.Playlist.ShuffleMode;
import com.mivorio.dev455241.app414934.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar, and as the row click and row context listener
 * for PlaylistAdapter; refreshList constructs the adapter with this activity in all three roles.
 */
public class Audio51952 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener
{
    /**
     * File name given to Audio51952_PlaylistManager for loading, saving and expanding the
     * playlist.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio51952_playlist.json";
    /**
     * Storage key set on each PlaylistExpander built here, in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio51952/playlist_414934_455241_51952";
    /**
     * Name passed to audioCacheService.requestFile when the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio51952_cache.dat";

    /**
     * Keys in the activity's own getPreferences file, written by savePreferences; refreshList
     * reads back only the list index, to restore the scroll position.
     */
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";
    private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";

	/**
	 * Preference file holding the shuffle and repeat mode names. setShuffleMode and setRepeatMode
	 * write it, and loadShuffleMode and loadRepeatMode read it, so the toggles, the menu check
	 * marks and the indicators all go by the stored names rather than by the playlist fields.
	 */
	private static final String PREF_FILE = "com.mivorio.dev455241.app414934.AudioActivity";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context menu group ids. onCreateTrackContextMenu adds each entry with one of these as its
     * group id and the row position as its item id, and onContextItemSelected switches on the
     * group id.
     */
    private static final int MENU_CHANGE_RINGTONE = 1;
    private static final int MENU_CHANGE_NOTIFICATION_TONE = 2;
    private static final int MENU_CHANGE_ALARM_TONE = 3;
    private static final int MENU_SHARE_ITEM = 4;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;
    private static final int MENU_SHOW_TRACK_INFO = 6;

    /**
     * Ids of the two managed dialogs; onCreateDialog builds them and onPrepareDialog fills or
     * starts them on each showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Codes 1 to 3 serve as the permission request codes and also as the pending action type kept
     * in pendingPermissionRequest; startSetSoundAction and onRequestPermissionsResult map each of
     * them to a RingtoneManager type. Code 50 is the activity result code for the write settings
     * screen.
     */
    private static final int PERMISSION_REQUEST_CODE_RING_TONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Looked up in onCreate only while it is still -1; the share actions use it to fetch the app
     * name for their fallback text.
     */
    int appId = -1;

    /**
     * Remember which sound action and which row were requested while a permission dialog or the
     * settings screen is open. -1 in both means nothing is pending, and each path that ends a
     * request sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * The activity's playlist. It can be replaced by the service's playlist on connect, or by a
     * loaded or expanded list from the playlist manager, so code should read this field at the
     * time of use rather than keep its own reference.
     */
    private Playlist playlist;
    private CacheStore cacheMonitor;

    /**
     * Tints for active controls and for inactive indicators; applyToolbarColors sets both from the
     * toolbar theme or from a swatch color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected; bindRequested covers the gap between
     * bindService and that callback, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * refreshPending asks refreshList or the player connection to start track 0 once both a
     * playlist and the service are present; onCreate clears it. startProgressWhenReady holds a
     * spinner request until the refresh menu item exists. needRefreshAction keeps the refresh item
     * in the menu, and playlistExpandable routes loading through the playlist manager.
     */
    private boolean refreshPending;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private MenuItem refreshItem;

    private static boolean firstRun = true;

    /**
     * Phase of the blink. Each run of the blinker toggles the current time view between visible
     * and invisible, so the time flashes while the player is paused.
     */
    private boolean blinkVisible = false;
    /**
     * BlinkController runs this runnable repeatedly between start and stop. stopTimeBlink sets the
     * view visible again afterwards, because the last phase may have left it hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // The view is only found lazily by setCurrentTime, so it can still be null when the
            // blinker first runs.
            if (Audio51952.this.currentTimeView == null)
                return;

            if (Audio51952.this.blinkVisible)
                Audio51952.this.currentTimeView.setVisibility(View.VISIBLE);
            else
                Audio51952.this.currentTimeView.setVisibility(View.INVISIBLE);
            Audio51952.this.blinkVisible = !Audio51952.this.blinkVisible;
        }
    });

    /**
     * Handler on the main thread, used by the info listeners and by showTrackInfo to post dialog
     * changes.
     */
    private final Handler handler = new Handler();
    /**
     * Last text put in the track title. It is saved and restored with the instance state, and the
     * Stopped handling and the now-playing handling check it against no_track.
     */
    private String statusText;
    /**
     * True while the info dialog shows loaded data. The trackInfo fields below are what
     * onPrepareDialog copies into the dialog, and all of them are saved across recreation.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being loaded and infoTask is the running loader. The
     * listeners check these before touching the dialogs, so clearing them makes a late result do
     * nothing.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;

    /**
     * hasNewHtml compares urls against this value; a live stream whose url equals it is shown with
     * an empty selection, without any lookup.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and used again by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View infoDialogView;

    /**
     * Null until playerConnection connects, and set to null again in onDestroy; most uses check it
     * for null first.
     */
    private AudioService audioService;
    private SeekBar seekBar;

    /**
     * Views found lazily. trackTitleView is cleared after a track is started and in onStop, so the
     * next setupSeekBar or setTrackTitle looks it up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds the result of bindService, so a failed bind is tried again on the next onStart.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int screenRotation = -1;

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind until onServiceConnected sets serviceBound.
        if(!serviceBound && !bindRequested)
		{
            bindRequested = true;
            Intent intent = new Intent(AudioService.ACTION_START, null, this,
                    AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
		    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        // bindService returns false when the bind fails; storing that result lets the next onStart
        // try again.
        if(!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered once per start. onStop sets the field back to
        // null after unregistering, which opens this branch again for the next start.
        if(audioServiceReceiver == null)
        {
            // The state, now-playing text, position, track and error broadcasts from AudioService
            // all go to AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            audioFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(AudioService.BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                AudioCacheService.registerLocalReceiver(this, audioServiceReceiver, audioFilter);
        }

        if(ringtoneReceiver == null)
        {
            // SetRingtoneService reports the outcome of setAsSound through these two broadcasts.
            IntentFilter ringtoneFilter = new IntentFilter(
                    SetRingtoneService.BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(SetRingtoneService.BROADCAST_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                AudioCacheService.registerLocalReceiver(this, ringtoneReceiver, ringtoneFilter);
        }

        if(playlistReceiver == null)
        {
            // Loaded, not loaded, saved, expanded and error replies from the playlist manager
            // drive how the playlist arrives; see PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    Audio51952_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio51952_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio51952_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio51952_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio51952_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                AudioCacheService.registerLocalReceiver(this, playlistReceiver, filter);
        }

        setupSeekBar();
    }

    /**
     * Builds the share text. The details in parentheses are artist, album and year in that order,
     * joined with ", " and skipping empty ones. The uri follows after a space when the item has
     * one. For title "T", artist "A", year "Y" and uri "u", the argument is "T (A, Y) u". An empty
     * title falls back to the uri alone, and a null item or one with neither gives "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear)
                {
                    // With no artist but an album, the details are the album plus ", year" when
                    // there is a year; with a year alone, just the year. For title "T" and album
                    // "B" only, the title becomes "T (B)".
                    String details = title + " (";
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    else if(!hasAlbum)
                    {
                        if(hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }

                // The title is never empty in this branch, so url-based items always get a space
                // before the url, for example "T (A) u".
                if(item.isUrlBased())
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.url;
                else
                    nowPlayingText = title;
            }
            else if(item.url != null && item.url.length() > 0)
            {
                nowPlayingText = item.url;
            }
        }

        // An empty text stays empty, so callers can fall back to the app name.
        return nowPlayingText.length() == 0 ? nowPlayingText : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a track as a system sound once storage write permission is held. The pending fields are
     * filled first, because a permission answer arrives later in onRequestPermissionsResult, which
     * reads pendingSoundIndex. If permission is already granted, setAsSound runs at once and the
     * pending state is cleared; a type other than 1 to 3 then does nothing.
     */
    private void startSetSoundAction(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingSoundIndex = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog explains it first. OK requests the
            // permission with the pending type as the request code; Cancel or dismissing the
            // dialog clears the pending state.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch(which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio51952.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingSoundIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingSoundIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // Without a rationale, the request is made straight away, using the type as the
                // request code so the result switch can map it back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            switch(type)
            {
            case PERMISSION_REQUEST_CODE_RING_TONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingSoundIndex = -1;
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * row is valid, that the source is not a live stream and, for ringtones only, that the device
     * has a phone. The first failure shows a toast and returns. On success the item, the playlist
     * folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void setAsSound(int index, int soundType)
    {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if(item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if(item.source.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // hasPhoneService treats a missing TelephonyManager as having a phone, so only a device
        // that reports PHONE_TYPE_NONE is refused here.
        if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, soundType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Alarm is tested first and ringtone and
     * notification in the switch; any other type throws IllegalArgumentException, so callers must
     * pass one of those three.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        if(soundType != RingtoneManager.TYPE_ALARM)
        {
            switch(soundType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows the info dialog for a live stream from the stream lookup result. infoTask and
     * pendingItem are cleared at once, so the loading dialog's cancel listener and any second
     * result do nothing. The dialog work is posted to the main thread, where the loading dialog is
     * removed, the fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ItemSelection selection)
    {
        infoTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    String shoutcast = "";
                    // With a selection, the title gains the selection name after a blank line, if
                    // it has one, and the stream block lists status, current and adjusted
                    // listeners, peak, maximum and bitrate, one per line.
                    if(selection != null && selection != ItemSelection.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title +
                            (selection.getName().length() > 0 ? newLine + newLine +
                                selection.getName() : "");

                        // A streamingStatus of 0 reads as offline; any other value reads as
                        // online.
                        shoutcast = getString(selection.streamingStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine + getString(R.string.metadata_current_listeners,
                            selection.currentListeners, selection.adjustedCurrentListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, selection.peakListeners) +
                            newLine + getString(R.string.metadata_max_listeners,
                            selection.maxListeners) + newLine + getString(R.string.metadata_bitrate,
                            selection.bitRate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year here, so these are cleared;
                    // onPrepareDialog then hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.desc;
                    trackInfoScrollY = 0;
                    Audio51952.this.showingTrackInfo = true;
                    Audio51952.this.showDialog(DIALOG_TRACK_INFO);
                    Audio51952.this.hasNewHtml(item.url);
                }
            });
        }
	}

    /**
     * Applies a shuffle mode to the activity playlist and to the service playlist, redraws the
     * indicator, stores the mode name and shows an optional toast. Turning shuffle on always
     * shuffles the activity playlist. The service playlist is shuffled only when sameTracks says
     * it differs from the activity playlist, or when there is no activity playlist.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText)
    {
        Playlist servicePlaylist = null;
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE)
            {
                boolean needShuffle = playlist != null ? !servicePlaylist.sameTracks(playlist) : true;
                if(needShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				// commit stores the name at once; the onClick toggle and onPrepareOptionsMenu read
				// this stored name, not the playlist field.
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Tints the shuffle icon with the primary color while shuffling and with the secondary color
     * otherwise. The SEQUENTIAL and default branch also resets the drawable to the shuffle icon
     * before tinting and returns, while SHUFFLE changes only the tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if(indicator != null)
        {
            int res = R.drawable.ic_shuffle_black_24dp;
            int color = secondaryColor;

            switch(mode)
            {
            case SHUFFLE:
                color = primaryColor;
                break;

            case SEQUENTIAL:
            default:
                indicator.setImageDrawable(getResources().getDrawable(res));
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode in the same pattern as setShuffleMode: the service first, then the
     * activity playlist, then the indicator, the stored name and an optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
            showToast(toastText);
	}

    /**
     * Chooses the icon and the tint by mode. OFF keeps the repeat icon in the secondary color,
     * ONE_TRACK shows the repeat-one icon in the primary color, and ALL_TRACKS shows the repeat
     * icon in the primary color.
     */
    private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if(indicator != null)
        {
            int res = R.drawable.ic_repeat_black_24dp;
            int color = secondaryColor;

            switch(mode)
            {
            case OFF:
                break;

            case ONE_TRACK:
                res = R.drawable.ic_repeat_one_black_24dp;
                color = primaryColor;
                break;

            case ALL_TRACKS:
                color = primaryColor;
                indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(res));
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setImageDrawable(getResources().getDrawable(res));
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons, so it has to branch on which button was pressed; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String question,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(question)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

    /**
     * Shows pause only while the service is playing this activity's playlist; while it plays
     * another playlist, play is shown, and pressing it starts this one. The buttons are looked up
     * lazily because they live in the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		if(playButton == null)
            playButton = findViewById(R.id.play);
		if(playButton != null)
		{
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    /**
     * Starts the row at position through the service. The playlist's index is set first, then the
     * adapter's item is checked; with no item or no service nothing starts, though the index
     * change stays. startIndex 0 and setPendingStart(false) clear any queued start before the
     * intent carries the track index.
     */
    private void playTrackAt(int position)
	{
        AudioItem itemToPlay;

        if(playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        itemToPlay = adapter != null ? adapter.getItem(position) : null;

        if(itemToPlay != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPendingStart(false);
                Intent intent = new Intent(audioService.getStartAction(), null, this,
                        audioService.getClass());
                intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);

                startService(intent);
                // Clearing the cached title view makes setupSeekBar read the new title from the
                // service.
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the same intent so that
                // onServiceConnected sets up the seek bar; otherwise the seek bar is set up now.
                if(!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    setupSeekBar();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
		super.onBackPressed();
	}

    /**
     * Handles the control bar buttons. Play always hands the activity playlist to the service and
     * starts at the playlist's current index, or at 0 without a playlist. Prev and next go through
     * the service only while it plays this playlist; otherwise they move the playlist's own index
     * and redraw the list, so play later starts the chosen track.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;

        int id = v.getId();
        Intent intent;

        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                intent.putExtra(AudioService.EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            if(isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, not playlist.shuffleMode, so the indicator and the
            // preference stay in step.
            ShuffleMode mode = loadShuffleMode();
            if(mode == ShuffleMode.SEQUENTIAL)
            {
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
            // its own toast; like shuffle, it starts from the stored mode.
            RepeatMode mode = loadRepeatMode();
            switch(mode)
            {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * The row position travels in the item id and the action in the group id, both set by
     * onCreateTrackContextMenu. An item id of -1 or an unknown group goes to the superclass. Every
     * handled group returns true, even when a guard skips its action.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
        int position = item.getItemId();
        if(position == -1)
            return super.onContextItemSelected(item);

        Intent intent;

        switch(item.getGroupId())
        {
        case MENU_CHANGE_RINGTONE:
        {
            // On API 23 and later, the ringtone, notification and alarm actions first need write
            // settings access. Without it the settings screen is opened, and onActivityResult
            // resumes through startSetSoundAction, which then checks storage permission.
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                    startSetSoundAction(PERMISSION_REQUEST_CODE_RING_TONE , position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RING_TONE , position);
            }
            break;
        }
        case MENU_CHANGE_NOTIFICATION_TONE:
        {
            if(notificationEnabled)
            {
                if(canWriteSettings())
                    startSetSoundAction(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, position);
            }
            break;
        }

        case MENU_CHANGE_ALARM_TONE:
        {
            if(alarmEnabled)
            {
                if(canWriteSettings())
                    startSetSoundAction(PERMISSION_REQUEST_CODE_ALARM_SOUND, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, position);
            }
            break;
        }

        case MENU_SHARE_ITEM:
        {
            if(shareEnabled)
            {
                Intent shareIntent = null;
                int messageId;

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        // The share text comes from buildNowPlayingText; when it is empty, it
                        // falls back to listening_to with the app name.
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        if(nowPlayingText.length() == 0)
                        {
                            nowPlayingText = getString(R.string.listening_to,
                                    AppIdProvider.getAppName(this, appId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else
                    {
                        messageId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }

                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            break;
        }

        case MENU_DOWNLOAD_AND_PLAY:
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                // Only downloadable, non-live items are queued. The third argument is true here
                // and false for MENU_DOWNLOAD, matching the AUTOPLAY extra on the intent path.
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.startDownload(
                                audioItem.url, false, true);
                    }
                    else
                    {
                        // Without a bound cache service, the same request goes as an intent to
                        // AudioCacheService, with the url and the autoplay flag as extras.
                        intent = new Intent("com.mivorio.dev455241.app414934.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev455241.app414934.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        }

        case MENU_DOWNLOAD:
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.startDownload(
                                audioItem.url, false, false);
                    }
                    else
                    {
                        intent = new Intent("com.mivorio.dev455241.app414934.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev455241.app414934.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }

        case MENU_CANCEL_DOWNLOAD:
        {
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            if(playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                    audioCacheService.cancelDownload(audioItem.url);
            }
            break;
        }

        case MENU_PLAY:
        case MENU_RESUME:
        {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }

        case MENU_PAUSE:
        {
            // Pause acts only when the service plays this playlist and the row is its current
            // track; otherwise the menu choice does nothing.
            if(audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.getCurrentIndex() == position)
            {
                audioService.startIndex = 0;
                audioService.setPendingStart(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }

        case MENU_STOP:
        {
            // Stop uses the same guard as pause: this playlist and the current row.
            if(audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.getCurrentIndex() == position)
            {
                audioService.startIndex = 0;
                audioService.setPendingStart(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }

        case MENU_RESTART:
        {
            // Restart rewinds the row. If it is the service's current track, the player seeks to 0
            // and the saved progress is cleared; for any other row only the saved progress is
            // cleared, which needs the cache service. The list is redrawn only when something was
            // reset.
            if(audioService != null && playlist != null)
            {
                boolean reset = false;
                if(playlist.matches(audioService.getPlaylist()) && playlist.getCurrentIndex() == position)
                {
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                    reset = true;
                }
                else if(audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUrl(position), 0);
                    reset = true;
                }

                if(reset)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        }

        case MENU_DELETE_DOWNLOAD:
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.url);
                    }
                    else
                    {
                        intent = new Intent("com.mivorio.dev455241.app414934.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                }
            }
            break;
        }

        case MENU_SHOW_TRACK_INFO:
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    // pendingItem is what onPrepareDialog reads for the loading dialog to choose
                    // and start a loader, so it must be set before showDialog.
                    audioItem.source.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_LOADING_TRACK_INFO);
                }
            }
            break;
        }

        default:
            return super.onContextItemSelected(item);
        }
        return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio51952_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = findViewById(R.id.play);

        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app id has not been resolved yet.
        if(appId == -1)
        {
            appId = AppIdProvider.getId(this);
        }

        boolean reconnect = false;
        if(savedInstanceState != null)
        {
            // The keys match those written in onSaveInstanceState. A non-null pendingItem means an
            // info lookup was under way, and reconnect records that for the playlist request
            // below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            reconnect = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // While a load is running, this start only sets the refresh flags and, during an expand,
        // the spinner; the playlist then arrives through PlaylistManagerReceiver.
        if(Audio51952_PlaylistManager.isLoading(this))
        {
            // Without saved state the flags are computed here; with saved state they were restored
            // above.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51952_track_types,
                    R.array.Audio51952_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio51952_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51952_track_types,
                R.array.Audio51952_track_files);
            if(playlistExpandable)
            {
		        needRefreshAction = true;

                // A saved playlist file up to a day old is accepted. The manager answers with
                // LOADED, or with NOT_LOADED, which starts expandPlaylist.
                long maxAge = DateUtils.DAY_IN_MILLIS;

                // A track info dialog is being restored, so use the saved playlist as is
                if(showingTrackInfo || reconnect)
                    maxAge = 0;

                Intent intent = new Intent(Audio51952_PlaylistManager.ACTION_LOAD,
                        null, this, Audio51952_PlaylistManager.class);
                intent.putExtra(Audio51952_PlaylistManager.EXTRA_FILENAME,
                        PLAYLIST_JSON_FILENAME);
                intent.putExtra(Audio51952_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
                startService(intent);
            }
            else
            {
                // A fixed playlist is built straight from the file, title, description and type
                // arrays with the stored modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = PLAYLIST_PATH;
                Playlist.PlaylistExpander trackBuilder = builder.withTracks(this,
                    R.array.Audio51952_track_files, R.array.Audio51952_track_titles,
                    R.array.Audio51952_track_descriptions, R.array.Audio51952_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
        adLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this ad load later.
        AdLoader.loadInto(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            screenRotation = display.getRotation();

        // -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
        case DIALOG_LOADING_TRACK_INFO:
        {
            ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Only a running task is cancelled; when infoTask is null the dialog closes
                    // and pendingItem keeps its value.
                    if(infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        Audio51952.this.removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }

        case DIALOG_TRACK_INFO:
        {
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            Audio51952.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio51952.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if(shareItem != null)
                {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
            }
        }
        else
            menu.removeItem(R.id.share);

        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout;
        adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = true;
        Intent intent = null;
        switch(item.getItemId())
        {
            case R.id.refresh:
            {
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Uses the service's title and, for url items, its url; then the activity playlist's
            // current item; then the app name. A title equal to no_track is skipped.
            case R.id.share:
            {
                String nowPlayingText = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isUrlBased())
                    {
                        if(nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrent();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }

                if(nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                            AppIdProvider.getAppName(this, appId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
                handled = false;
                break;
        }

        // For an unhandled item, the superclass result decides.
        if(!handled)
            return super.onOptionsItemSelected(item) || handled;
        return handled;
	}

    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case DIALOG_TRACK_INFO:
        {
            // The fields are copied only while showingTrackInfo is set.
            if(showingTrackInfo && infoDialogView != null)
            {
                TextView trackTitle = infoDialogView.findViewById(R.id.title_text);
                if(trackTitle != null)
                {
                    // An empty or null title shows track_has_no_title.
                    trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                // The artist, album, year, stream and description groups follow one pattern: shown
                // with their text when the field is non-empty, otherwise heading, divider line and
                // text are all GONE.
                View heading = infoDialogView.findViewById(R.id.artist_heading);
                View line = infoDialogView.findViewById(R.id.artist_line);
                TextView itemText = infoDialogView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(itemText != null)
                    {
                        itemText.setText(trackInfoArtist);
                        itemText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(itemText != null)
                        itemText.setVisibility(View.GONE);
                }

                heading = infoDialogView.findViewById(R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                itemText = infoDialogView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(itemText != null)
                    {
                        itemText.setText(trackInfoAlbum);
                        itemText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(itemText != null)
                        itemText.setVisibility(View.GONE);
                }

                heading = infoDialogView.findViewById(R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                itemText = infoDialogView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(itemText != null)
                    {
                        itemText.setText(trackInfoYear);
                        itemText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(itemText != null)
                        itemText.setVisibility(View.GONE);
                }

                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                line = infoDialogView.findViewById(R.id.shoutcast_line);
                itemText = infoDialogView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(itemText != null)
                    {
                        itemText.setText(trackInfoShoutcast);
                        itemText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(itemText != null)
                        itemText.setVisibility(View.GONE);
                }

                heading = infoDialogView.findViewById(R.id.description_heading);
                line = infoDialogView.findViewById(R.id.description_line);
                itemText = infoDialogView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(itemText != null)
                    {
                        itemText.setText(trackInfoDescription);
                        itemText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = infoDialogView.findViewById(
                                R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after layout has measured the new
                            // text. trackInfoScrollY holds the offset saved in
                            // onSaveInstanceState, and 0 for fresh info.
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
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(itemText != null)
                        itemText.setVisibility(View.GONE);
                }
            }
            break;
        }

        case DIALOG_LOADING_TRACK_INFO:
        {
            AudioItem audioItem = pendingItem;

            if(audioItem != null)
            {
                if(audioItem.source.isLiveStream())
                {
                    // A url equal to lastBadHtml, or a null url, skips the lookup and shows the
                    // item with an empty selection, which gives just the title.
                    if(hasNewHtml(audioItem.url))
                    {
                        pendingItem = audioItem;
                        ItemSelectionListener listener = new ItemSelectionListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                    else
                    {
                        showTrackInfo(audioItem, ItemSelection.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener(this, audioItem);
                    if(audioItem.isAssetBased())
                    {
                        AssetInfoTask loader = new AssetInfoTask(listener);
                        infoTask = loader;

                        try
                        {
                            String itemFileName = audioItem.url;
                            // A dialog restored before the playlist has loaded has no folder yet.
                            String fileName = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder and the item url joined by
                            // '/', or the url alone when there is no folder; folder "a" and url
                            // "b.mp3" open "a/b.mp3".
                            if(fileName == null || "".equals(fileName))
                                fileName = itemFileName;
                            else
                                fileName = fileName + '/' + itemFileName;
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            loader.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(handler != null)
                                handler.post(new InfoFailureRunnable(this, audioItem));
                        }
                    }
                    else
                    {
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            }
            else
            {
                // With no pending item, ClearInfoRunnable removes the loading dialog and shows the
                // info dialog with the title and stream fields emptied.
                if(handler != null)
                    handler.post(new ClearInfoRunnable(this));
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				int itemId;
				ShuffleMode mode = loadShuffleMode();
				switch(mode)
				{
				case SEQUENTIAL:
					itemId = R.id.shuffle_mode_off;
					break;

				case SHUFFLE:
				default:
					itemId = R.id.shuffle_mode_on;
					break;
				}

				menuItem = subMenu.findItem(itemId);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				int itemId;
				RepeatMode mode = loadRepeatMode();
				switch(mode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				menuItem = subMenu.findItem(itemId);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

        return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
        case PERMISSION_REQUEST_CODE_RING_TONE:
        {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        }

        case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
        {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        }

        case PERMISSION_REQUEST_CODE_ALARM_SOUND:
        {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingSoundIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
        {
            if(canWriteSettings())
            {
                if(pendingPermissionRequest != -1 && pendingSoundIndex != -1)
                {
                    startSetSoundAction(pendingPermissionRequest, pendingSoundIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingSoundIndex = -1;
            }
            break;
        }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ad loading resumes only for expandable playlists.
        if(playlistExpandable)
            AdLoader.resume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

    @Override
    protected void onResume()
	{
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if(pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadHtml);

        View scrollView;
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && infoDialogView != null)
        {
            scrollView = infoDialogView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio51952_activity_title);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio51952_PlaylistManager.isSaving(this))
            savePlaylist();

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
    {
        if(swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout controls = findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(swatchTextRgb);
    }

    /**
     * primaryColor comes from the given color or, for -1, from the toolbar theme's primary color,
     * and is left unchanged if the theme attribute resolves to 0. secondaryColor is derived from
     * the theme with primaryColor as its base, or equals primaryColor without a theme. Play,
     * pause, prev, next and the time and title texts get primary; the shuffle and repeat
     * indicators get secondary until their update methods tint them again.
     */
    private void applyToolbarColors(int itemsColor)
    {
        if(itemsColor == -1)
        {
            int themeRes = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            if(themeRes != 0)
            {
                itemsColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getTheme(this, themeRes));
                primaryColor = itemsColor;
            }
        }
        else
        {
            primaryColor = itemsColor;
        }

        secondaryColor = primaryColor;

        int themeRes = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if(themeRes != 0)
        {
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getTheme(this, themeRes),
                    primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if(play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if(pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView currentTime = findViewById(R.id.time_current);
        if(currentTime != null)
            currentTime.setTextColor(primaryColor);

        ImageView prev = findViewById(R.id.prev);
        if(prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = findViewById(R.id.time_total);
        if(totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    @Override
    public void onPlaylistItemClick(int position)
	{
		if(position >= 0)
			playTrackAt(position);
		else
			return;

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if(playlist == null || !playlist.isValidIndex(position))
			return;

        AudioItem item = playlist.getItem(position);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
			menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(ringtoneEnabled && hasPhoneService())
        {
            menu.add(MENU_CHANGE_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone);
        }

        if(notificationEnabled)
        {
            menu.add(MENU_CHANGE_NOTIFICATION_TONE, position, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if(alarmEnabled)
        {
            menu.add(MENU_CHANGE_ALARM_TONE, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if(shareEnabled)
        {
            menu.add(MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
        }
	}

    /**
     * Before API 23, writing system settings needs no runtime grant, so it is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Remembers the action and the row, then asks the user to open the system write settings
     * screen for this app; the answer comes back in onActivityResult with code 50. Declining or
     * dismissing clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingPermissionRequest = type;
        pendingSoundIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch(i)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this app's package, so the settings screen opens
                            // on the app's own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev455241.app414934"));
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingPermissionRequest = -1;
                            pendingSoundIndex = -1;
                            break;
                        }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingSoundIndex = -1;
                    }
                }
        );
    }

    /**
     * Receives the live stream lookup result. A result of any other type counts as failure, which
     * still shows the dialog with an empty selection. Both paths return early once the activity
     * has cleared infoTask or pendingItem, as cancelling and onDestroy do; showTrackInfo clears
     * both.
     */
    static final class ItemSelectionListener implements TrackInfoTask.Listener
    {
        private Audio51952 activity;
        private AudioItem item;

        ItemSelectionListener(Audio51952 anActivity, AudioItem anItem)
        {
            activity = anActivity;
            item = anItem;
        }

        public void onTrackInfoResult(Object result)
        {
            if(result instanceof ItemSelection)
                completed((ItemSelection) result);
            else
                failure();
        }

        public void completed(ItemSelection result)
        {
            if(activity.infoTask == null || result == null || activity.pendingItem == null)
                return;

            activity.infoTask = null;
            activity.showTrackInfo(item, result);
        }

        public void failure()
        {
            if(activity.infoTask == null || activity.pendingItem == null)
                return;

            activity.infoTask = null;
            activity.showTrackInfo(item, ItemSelection.empty());
        }
    }

    /**
     * Receives metadata from the asset or url reader. A null or wrongly typed result goes to
     * failure, which shows the item's own fields. Success copies title, artist, album and year
     * from TrackInfo and the description from the item, and clears the stream field, on the main
     * thread.
     */
    static final class TrackInfoListener implements TrackInfoTask.Listener
    {
        private Audio51952 activity;
        private AudioItem item;

        TrackInfoListener(Audio51952 anActivity, AudioItem anItem)
        {
            activity = anActivity;
            item = anItem;
        }

        public void onTrackInfoResult(Object result)
        {
            completed(result instanceof TrackInfo ? (TrackInfo) result : null);
        }

        public void completed(final TrackInfo info)
        {
            // When infoTask is null, failure also returns at once, so a cancelled lookup shows
            // nothing.
            if(activity.infoTask == null || info == null)
            {
                failure();
                return;
            }
            activity.infoTask = null;
            activity.pendingItem = null;
            if(activity.handler != null)
            {
                activity.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
                        activity.trackInfoTitle = info.title;
                        activity.trackInfoArtist = info.artist;
                        activity.trackInfoAlbum = info.album;
                        activity.trackInfoYear = info.year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.desc;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }

        public void failure()
        {
            if(activity.infoTask == null)
                return;
            activity.infoTask = null;
            activity.pendingItem = null;
            if(activity.handler != null)
                activity.handler.post(new InfoFailureRunnable(activity, item));
        }
    }

    /**
     * Used when the loading dialog is prepared without a pending item; it removes that dialog and
     * opens the info dialog with showingTrackInfo false.
     */
    static final class ClearInfoRunnable implements Runnable
    {
        private Audio51952 activity;

        ClearInfoRunnable(Audio51952 anActivity)
        {
            activity = anActivity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
            activity.trackInfoTitle = "";
            activity.trackInfoShoutcast = "";
            activity.showingTrackInfo = false;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fallback when metadata can't be read: shows what the playlist item itself carries.
     */
    static final class InfoFailureRunnable implements Runnable
    {
        private Audio51952 activity;
        private AudioItem item;

        InfoFailureRunnable(Audio51952 anActivity, AudioItem anItem)
        {
            activity = anActivity;
            item = anItem;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.desc;
            activity.trackInfoArtist = item.artist;
            activity.trackInfoAlbum = item.album;
            activity.trackInfoYear = item.year;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * True for any non-null url other than lastBadHtml, so a null url never gets a lookup.
     */
    private boolean hasNewHtml(String uri)
    {
		return uri != null &&
			!uri.equals(lastBadHtml);
	}

	/**
	 * Reuses one Toast, so quick repeated toggles replace the text instead of queueing new toasts.
	 */
	private void showToast(String toastText)
	{
		if(toastText != null && toastText.length() > 0)
		{
			if(toast == null)
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

    /**
     * The playlist object goes to the manager through its static setter, and only the file name
     * travels in the intent.
     */
    private void savePlaylist()
	{
        Intent intent = new Intent(Audio51952_PlaylistManager.ACTION_SAVE, null,
                this, Audio51952_PlaylistManager.class);
        intent.putExtra(Audio51952_PlaylistManager.EXTRA_FILENAME, PLAYLIST_JSON_FILENAME);
        Audio51952_PlaylistManager.setPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 if none is fully visible, and, when there is a
	 * playlist, its player state name and current index; refreshList scrolls back to the stored
	 * row.
	 */
	private void savePreferences()
	{
        if(layoutManager == null)
            return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if(sharedPrefs != null)
		{
			SharedPreferences.Editor prefEditor = sharedPrefs.edit();
			if(prefEditor != null)
			{
				prefEditor.putInt(SAVED_STATE_LIST_INDEX, listIndex);
				if(playlist != null)
				{
                    prefEditor.putString(SAVED_STATE_PLAYER_STATE, playlist.playerState.name());
                    prefEditor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                }
				prefEditor.commit();
			}
		}
	}

    /**
     * Gives the manager a playlist built with the storage key, the stored modes and the owner
     * class but without withTracks, together with the resource array ids. The manager is asked to
     * expand and then save under the playlist file name. The spinner stays until an EXPANDED
     * broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent;
        intent = new Intent(Audio51952_PlaylistManager.ACTION_EXPAND, null,
                getApplicationContext(), Audio51952_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = PLAYLIST_PATH;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio51952_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra(Audio51952_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.Audio51952_track_files);
        intent.putExtra(Audio51952_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.Audio51952_track_titles);
        intent.putExtra(Audio51952_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio51952_track_descriptions);
        intent.putExtra(Audio51952_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio51952_track_types);
        intent.putExtra(Audio51952_PlaylistManager.EXTRA_FILENAME, PLAYLIST_JSON_FILENAME);
        intent.putExtra(Audio51952_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Reads the stored mode, or SEQUENTIAL when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode. The fallbacks below
     * apply only when no preferences object is returned.
     */
    private ShuffleMode loadShuffleMode()
    {
        ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if(prefs != null)
        {
            mode = ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null)
        {
            if(playlist != null)
            {
				mode = playlist.shuffleMode;
            }
            else
            {
                if(audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same as loadShuffleMode but for repeat: OFF when nothing is stored, and
     * IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private RepeatMode loadRepeatMode()
    {
        RepeatMode mode = null;
        
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if(prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if(audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = RepeatMode.OFF;
            }
        }
        
        return  mode;
    }

    /**
     * Creates the adapter the first time and later hands it the current playlist, then scrolls to
     * the saved row. When a refresh asked for playback and the service is stopped, or paused on
     * another playlist, track 0 of this playlist starts.
     */
    void refreshList()
    {
        if(recyclerView == null)
            return;

        RecyclerView.Adapter adapter;

        // Create the list adapter on first use, otherwise hand it the current playlist
        if((adapter = recyclerView.getAdapter()) == null)
        {
            adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio51952);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if(playlistAdapter != null)
                playlistAdapter.updatePlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int index = preferences.getInt(SAVED_STATE_LIST_INDEX, 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if(refreshPending && playlist != null && audioService != null)
        {
            boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());
            if(audioService.getPlayerState() == AudioService.PlayerState.Stopped || (audioService.isPaused() && !matchesPlaylist))
                playTrackAt(0);
            refreshPending = false;
        }
    }

    /**
     * Lines a newly loaded playlist up with what the service is playing. If the service playlist
     * is not the activity's but matches the new one, the new list's current index becomes the
     * service's current track. The new list then takes the service's player state and becomes the
     * service playlist. A service playlist that is neither the activity's nor a match for the new
     * one returns before anything changes.
     */
    private void syncPlaylist(Playlist newList)
    {
        if(audioService == null || newList == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            Playlist.ensureStore();
            if(!servicePlaylist.sameAs(playlist))
            {
                if(!servicePlaylist.matches(newList))
                    return;

                // Carry the service's current track over into the new playlist
                int index = servicePlaylist.getCurrentIndex();
                if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                        audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        index = newList.indexOf(currentItem);
                        if(index == -1)
                            index = newList.indexOfUrl(currentItem.url);
                    }
                    else
                    {
                        index = -1;
                    }
                }

                if(newList.isValidIndex(index))
                    newList.setCurrentIndex(index);
            }
            // The player state is copied even when the service playlist is the activity's own.
            newList.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * cache service's path for it.
     */
    private boolean isCacheFileAvailable(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A device counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also clears a deferred start, so a menu created later shows no spinner.
     */
    void stopRefreshProgress()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    private void startTimeBlink()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * The view is forced visible after stopping, because the blinker may have left it hidden.
     */
    private void stopTimeBlink()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and the current time back to zero after a stop.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again on each call and disables it unless the service plays this
     * playlist. Otherwise the max and progress come from the service's duration and position,
     * where -1 means unknown and shows as 0:00, and progressUpdater is scheduled one second out
     * while playing. A drag seeks only while still on this playlist but always updates the time
     * text.
     */
    private void setupSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);
            if(audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                if(trackTitleView == null)
                    setTrackTitle(audioService.getTitle());
                String time;
                int position = audioService.getPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    time = TimeFormat.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                time = "0:00";
                int duration = audioService.getDuration();
                if(duration != -1)
                    time = TimeFormat.format(duration);
                setTotalTime(time);

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int pos, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(pos);
                            setCurrentTime(TimeFormat.format(pos));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

            // The play and pause buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime)
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Stores the text in statusText as well, so it survives recreation through
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Polls the service every second while it plays and reposts itself until playback stops; a
     * Playing broadcast starts it again through setupSeekBar. A -1 position sets progress -1,
     * which SeekBar clamps to 0, and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String time;

                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }

        }
    };

    /**
     * True only with a bound service, an activity playlist, and a service playlist that matches
     * it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * On connect, keeps the reference, sets up the seek bar and starts the blink if the player is
     * paused. If the service already holds a non-empty playlist matching this one, the activity
     * adopts the service's object and points the adapter at it; if the service has no tracks, it
     * receives the activity's playlist. A pending refresh then starts track 0, and the indicators
     * are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose reference still holds the AudioService; a
            // different binder type throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            setupSeekBar();
            if(audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startTimeBlink();
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        adapterRefresh(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                }

                if(refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        private void adapterRefresh(Playlist servicePlaylist)
        {
            PlaylistAdapter adapter;
            if((adapter = (PlaylistAdapter) recyclerView.getAdapter()) != null)
                adapter.updatePlaylist(servicePlaylist);
        }
    };

    /**
     * On connect, asks the service for the cache file and starts CacheSyncTask to bring the cache
     * entries in line with the playlist. On disconnect, cacheBound and cacheMonitor are cleared
     * while audioCacheService keeps its value.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestFile(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio51952.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Registered for SetRingtoneService's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(SetRingtoneService.BROADCAST_RINGTONE_SET.equals(action))
            {
            }
            else if(SetRingtoneService.BROADCAST_ERROR.equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both replace the activity
     * playlist with the manager's, apply the stored modes again, sync it with the service, redraw
     * the list and indicators, and give it to the service when that followed the old list. LOADED
     * also saves the list and restores the seek bar and blink; EXPANDED stops the spinner.
     * NOT_LOADED starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(Audio51952_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                RepeatMode repeatMode = null;
                ShuffleMode shuffleMode = null;
                boolean matchesServicePlaylist = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Computed against the old playlist before it is replaced, so a service that
                    // followed this activity keeps following it. A null service playlist counts as
                    // a match.
                    matchesServicePlaylist = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                Playlist newList = Audio51952_PlaylistManager.getPlaylist();
                if(newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if(matchesServicePlaylist)
                    {
                        // matchesServicePlaylist is true only when audioService was non-null
                        // above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if(audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if(Audio51952_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                expandPlaylist();
            }
            else if(Audio51952_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                boolean matchesServicePlaylist = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    matchesServicePlaylist = servicePlaylist == null || servicePlaylist.matches(playlist);
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio51952_PlaylistManager.getPlaylist();
                if(newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if(matchesServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if(Audio51952_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action))
            {
            }
            else if(Audio51952_PlaylistManager.BROADCAST_ERROR.equals(action))
            {
                String statusCode = intent.getStringExtra(Audio51952_PlaylistManager.EXTRA_STATUS);
                if(statusCode != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus; of the
                    // statuses, only ERROR_EXPANDING acts, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch(status)
                    {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service is unbound or plays another playlist. State
     * changes drive the buttons, the seek bar, the blink and the title, and redraw the list so the
     * rows show the new state. Position broadcasts move the seek bar, now-playing text sets the
     * title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
                return;

            if(AudioService.BROADCAST_STATE_CHANGED.equals(action))
            {
                AudioService.PlayerState newState;
                String stateCode = intent.getStringExtra(AudioService.EXTRA_STATE);
                intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the state extra is missing or is not a PlayerState name.
                newState = AudioService.PlayerState.valueOf(stateCode);

                switch(newState)
                {
                case Preparing:
                {
                    if(audioService != null)
                        setTrackTitle(audioService.getTitle());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                }

                case Stopped:
                {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();

                    // A stop clears the title unless none was set or it already reads no_track.
                    if(statusText == null || statusText.equals(getString(R.string.no_track)))
                        ;
                    else setTrackTitle("");

                    break;
                }

                case Playing:
                    setupSeekBar();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if(AudioService.BROADCAST_POSITION_CHANGED.equals(action))
            {
                if(seekBar == null)
                    return;

                int newPosition = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                seekBar.setProgress(newPosition);
                String time = TimeFormat.format(newPosition);
                setCurrentTime(time);
            }
            else if(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String nowPlayingText = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows no_track. While the player is stopped, a non-empty text is
                // replaced by "" unless the current title is unset or reads no_track, in which
                // case the text is kept.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    if(statusText == null || statusText.equals(getString(R.string.no_track)))
                        ;
                    else nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if(AudioService.BROADCAST_TRACK_CHANGED.equals(action))
            {
            }
            else if(AudioService.BROADCAST_ERROR.equals(action))
            {
                String errorMessage = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Runs in the background to bring cache entries in line with the playlist and the player. For
     * each playlist url the cache holds, the downloaded flag is cleared unless verification is on
     * and the file exists. With a player bound, queued entries start downloading when queued
     * caching is on, and playing or streaming marks on other rows become STOPPED. The player's own
     * row gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        Audio51952 activity;

        @Override
        protected void onCancelled() { }

        @Override
        protected Object doInBackground(Object [] objects)
        {
            boolean sync = false;

            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean verifyCache = CachePreferences.isAutoCache();
                boolean autoDownload = CachePreferences.isQueuedCache();
                if(activity.audioService != null)
                {
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Against a different playlist, AudioItem.empty() replaces the player's
                    // item, so no row counts as the playing track.
                    AudioItem playerItem = matches ?
                                           activity.audioService.getCurrentItem() :
                                           AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for(int i = 0; i < itemCount; ++i)
                    {
                        if(isCancelled())
                            break;

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem == null)
                            continue;

                        String fromUri = playlistItem.url;
                        boolean sameTrack = playlistItem.isSameAs(playerItem);
                        if(activity.audioCacheService.contains(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // For a downloaded entry with verification on and the file present,
                            // nothing changes; with the file missing, the flag is cleared and sync
                            // is set.
                            if(cacheItem.downloaded &&
                                    !(verifyCache && activity.isCacheFileAvailable(fromUri)))
                            {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                sync = true;
                            }
                            CacheStatus status = cacheItem.status;
                            if(autoDownload && status == CacheStatus.QUEUED)
                            {
                                if(playlistItem.isDownloadable() && !playlistItem.source.isLiveStream())
                                {
                                    activity.audioCacheService.startDownload(
                                        playlistItem.url, false, false);
                                }
                            }
                            else if(status == CacheStatus.PLAYING ||
                                    status == CacheStatus.STREAMING)
                            {
                                // A row still marked as playing or streaming becomes STOPPED
                                // unless it is the player's current track on this playlist.
                                if(!matches || !sameTrack)
                                {
                                    activity.audioCacheService.setStatus(
                                            fromUri, CacheStatus.STOPPED);
                                    sync = true;
                                }
                            }
                        }

                        // A player that is neither playing nor paused leaves the row's status as
                        // the cache has it.
                        if(matches && sameTrack)
                        {
                            CacheStatus status = null;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    status = CacheStatus.STREAMING;
                                else
                                    status = CacheStatus.PLAYING;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                status = CacheStatus.PAUSED;
                            }
                            else
                            {
                                // Signal that we should ignore 'status' and move on.
                                status = null;
                            }
                            if(status != null)
                            {
                                activity.audioCacheService.setStatus(fromUri, status);
                                sync = true;
                            }
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();
                    // Without a player, only the downloaded flags are checked.
                    for(int i = 0; !isCancelled() && i < itemCount; ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem == null)
                            continue;

                        String fromUri = playlistItem.url;
                        if(activity.audioCacheService.contains(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if(cacheItem.downloaded &&
                                    !(verifyCache && activity.isCacheFileAvailable(fromUri)))
                            {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                sync = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(sync);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled run, or a run that changed nothing, leaves the list as it is; otherwise
            // the adapter redraws every row.
            Boolean sync = (Boolean)result;
            if(isCancelled() || !sync || activity.recyclerView == null)
                return;

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
