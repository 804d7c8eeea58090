package com.mivorio.dev455241.app414934;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio51950_PlaylistManager extends IntentService {

    // Intent actions
    private static final String ACTION_LOAD = "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.action.CANCEL";

    // Intent extras
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev455241.app414934.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev455241.app414934.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev455241.app414934.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev455241.app414934.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev455241.app414934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev455241.app414934.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev455241.app414934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev455241.app414934.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev455241.app414934.PlaylistManager.extra.STATUS";

    /**
     * Current status of the service. This is written to SharedPreferences so that the status can be
     * checked from other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Set to true when ACTION_CANCEL is received. */
    private volatile boolean cancelled;

    /** Current instance of the PlaylistStore used during loading and saving operations. */
    private volatile Playlist.PlaylistStore store;

    /** Current instance of the PlaylistExpander used during expansion operations. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Current playlist. This is loaded/expanded/saved by this service instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcast signalling that the selected playlist has been successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast signalling that the selected playlist has been successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast signalling that the selected playlist has been successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast signalling that the selected playlist could not be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast signalling that an error has occurred.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.broadcast.ERROR";

    /**
     * Name of SharedPreferences file in which info is stored.
     */
    private static final String SHARED_PREFS_NAME =
            "com.mivorio.dev455241.app414934.Audio51950.PlaylistManager";

    public Audio51950_PlaylistManager() {
        super("Audio51950_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Handle an {@link Intent} sent to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load saved playlist
                setStatus(PlaylistStatus.LOADING);
                final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, which is 24 h (24 × 60 × 60 × 1000). A value of 0 or
                // less turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (loadFilename != null && !"".equals(loadFilename)) {
                    final Playlist loadPlaylist = loadPlaylist(loadFilename, maxAgeMillis);
                    // The flag covers a cancel that arrived through onStartCommand. The store and
                    // expander flags also cover a cancel set from onDestroy. Any of the three
                    // turns the loaded result into CANCELLED_LOADING, even if data was read.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                    } else if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load. Stale,
                            // missing or failed loads leave the previous playlist in place.
                            currentPlaylist = loadPlaylist;
                            doneIntent.putExtra(EXTRA_FILENAME, loadFilename);
                            sendBroadcast(doneIntent);
                        }
                    } else {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        doneIntent.putExtra(EXTRA_STATUS, status.name());
                        doneIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        sendBroadcast(doneIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist with the track data from the given array resources
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so a concurrent setCurrentPlaylist cannot
                // change the source in the middle of an expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    boolean saveAfterExpanding = false;
                    final String playlistId = sourcePlaylist.id;
                    // Track data is supplied as string-array resource IDs
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String storeFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A missing (null) filename also passes this test. savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    if (!"".equals(storeFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Expand and parse the playlist to get all the track data into memory.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author =
                                        sourcePlaylist.author;
                                expander.album =
                                        sourcePlaylist.album;
                                expander.artwork =
                                        sourcePlaylist.artwork;
                                expander.genre =
                                        sourcePlaylist.genre;
                                expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }

                    }
                    // Checked after expand() returns. A playlist built by a cancelled expansion is
                    // thrown away and the shared playlist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent doneIntent = new Intent();
                                doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers calling
                                // getCurrentPlaylist already see the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                doneIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                sendBroadcast(doneIntent);
                            }
                            // Runs after the EXPANDED broadcast, so receivers get EXPANDED first,
                            // then SAVED or ERROR.
                            if (saveAfterExpanding) {
                                // Now write the expanded playlist to the given file
                                savePlaylist(expandedPlaylist, storeFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                final String storeFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current now. If it is null, or the filename is null
                // or empty, the result is ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, storeFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand, so there is nothing to do here
            }
        }
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed, and
     * sets the matching status. The store is kept in a field so onStartCommand and onDestroy can
     * cancel it.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before reading, so the age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                // Read the saved playlist file
                store.read(this, loadFilename);
                // Only use the loaded data if reading was neither cancelled nor failed
                if (!store.isCancelled() && !store.hasFailed()) {
                    long playlistAge = now - store.timestamp;
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives
                    // an age of 90000000, which is STALE. A negative age, meaning the timestamp is
                    // after now, also counts as STALE.
                    if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                        // The saved playlist is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not as an error. The caller then sends
                // PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Lets other components replace the shared playlist without going through the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only a successful write returns early. Every other path, including null input, ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String storeFilename) {
        if (playlist != null && storeFilename != null &&
                !"".equals(storeFilename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                // Write the playlist to the given file
                store.write(this, storeFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra(EXTRA_FILENAME, storeFilename);
                sendBroadcast(doneIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(storeFilename, null);
    }

    /**
     * commit() writes synchronously. Once this returns, readStatus in other components sees the
     * new value. Blocking is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", newStatus.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Sends the status current at call time, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_ERROR);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            doneIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(doneIntent);
    }

    /**
     * Determine whether the service is currently expanding a playlist.
     * @return true if the service is expanding playlist data
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether the service is currently loading or expanding a playlist.
     * @return true if the stored status is LOADING or EXPANDING
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus curStatus = readStatus(context);
        // EXPANDING counts as loading.
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether the service is currently saving or expanding a playlist.
     * @return true if the stored status is SAVING or EXPANDING
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus curStatus = readStatus(context);
        // EXPANDING counts as saving because an expansion may save afterwards.
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the current status of the service from SharedPreferences.
     * @return current status
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {

            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while SAVING, so a write in progress is not interrupted. Loads
        // are cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistStore.StoreAction.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel the running expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called when an Intent is sent to Context.startService()
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. This lets a
            // cancel reach a load or expansion already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreAction.CANCEL;
                }
                if (expander != null) {
                    // Cancel the running expansion
                    expander.cancel();
                }
                // Destroys the service, and onDestroy cancels any running store or expander.
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent as usual. ACTION_CANCEL therefore reaches it too,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
