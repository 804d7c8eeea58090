/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, picking the job
 * from the intent's action and reporting each outcome by broadcast. Loaded or expanded playlists
 * go into a static field, which later EXPAND and SAVE intents and other classes read through
 * getCurrentPlaylist. Each status change is committed to private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks work from any ContextWrapper, even without a live
 * service instance. A CANCEL intent is acted on in onStartCommand on the main thread, where it
 * sets flags and cancels the store or expander that the worker thread is busy with.
 */
package com.mivorio.dev455241.app414934;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51953_PlaylistManager extends IntentService {
 public static final String action_LOAD = "com.mivorio.dev455241.app414934.Audio51953.PlaylistManager.action.LOAD";
 public static final String broadcast_PLAYLIST_LOADED="com.mivorio.dev455241.app414934.Audio51953.PlaylistManager.broadcast.PLAYLIST_LOADED";
 public static final String broadcast_PLAYLIST_NOT_LOADED="com.mivorio.dev455241.app414934.Audio51953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 public static final String extra_FILENAME="com.mivorio.dev455241.app414934.PlaylistManager.extra.FILENAME";
 public static final String extra_MAX_AGE_MILLISECS="com.mivorio.dev455241.app414934.PlaylistManager.extra.MAX_AGE_MILLISECS";
 public static final String action_EXPAND="com.mivorio.dev455241.app414934.Audio51953.PlaylistManager.action.EXPAND";
 public static final String action_CANCEL="com.mivorio.dev455241.app414934.Audio51953.PlaylistManager.action.CANCEL";
 public static final String broadcast_PLAYLIST_EXPANDED="com.mivorio.dev455241.app414934.Audio51953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 public static final String extra_FILES_RES_ID="com.mivorio.dev455241.app414934.PlaylistManager.extra.FILES_RES_ID";
 public static final String extra_TITLES_RES_ID="com.mivorio.dev455241.app414934.PlaylistManager.extra.TITLES_RES_ID";
 public static final String extra_DESCRIPTIONS_RES_ID="com.mivorio.dev455241.app414934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 public static final String extra_TRACK_TYPES_RES_ID="com.mivorio.dev455241.app414934.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 public static final String extra_PLAYLIST_ID="com.mivorio.dev455241.app414934.PlaylistManager.extra.PLAYLIST_ID";
 public static final String extra_SAVE_AFTER_EXPANDING="com.mivorio.dev455241.app414934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 public static final String action_SAVE="com.mivorio.dev455241.app414934.Audio51953.PlaylistManager.action.SAVE";
 public static final String broadcast_PLAYLIST_SAVED="com.mivorio.dev455241.app414934.Audio51953.PlaylistManager.broadcast.PLAYLIST_SAVED";

 /**
  * Key under which setStatus stores the status enum name in the PREFS_NAME preferences.
  */
 private static final String STATUS = "STATUS";
 public static final String broadcast_ERROR ="com.mivorio.dev455241.app414934.Audio51953.PlaylistManager.broadcast.ERROR";
 public static final String extra_STATUS ="com.mivorio.dev455241.app414934.PlaylistManager.extra.STATUS";

 private static final String PREFS_NAME = "com.mivorio.dev455241.app414934.Audio51953.PlaylistManager";

 /**
  * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

 private volatile Playlist.PlaylistStore store;
 private volatile Playlist.PlaylistExpander expander;

 /**
  * Static so the playlist outlives this instance, which IntentService stops once its queue is
  * empty.
  */
 private static Playlist currentPlaylist;

 /**
  * Set only in onStartCommand and never reset, so every later LOAD or EXPAND handled by the same
  * instance reports cancelled.
  */
 private volatile boolean cancelled;

 /**
  * Returns a playlist only when the read neither failed nor was cancelled and the data is fresh;
  * otherwise it returns null with a status explaining why. A maxAge of zero or less turns the age
  * check off.
  */
 private Playlist loadPlaylist(String filename, long maxAge) {
  Playlist playlist = null;
  store = new Playlist.PlaylistStore();
  if(store != null) {
   try {
    // Sampled before the read, so a slow read does not make the data look older.
    long now = System.currentTimeMillis();
    store.read(this, filename);
    if(!store.isCancelled() && !store.hasFailed()) {
     long age = now - store.timestamp;
     // With the default one-day maxAge of 86,400,000 ms, a file stamped two days ago has an age of
     // 172,800,000 and is STALE. A timestamp in the future gives a negative age and is also
     // treated as stale.
     if(maxAge > 0 && (age < 0 || age > maxAge)) {
      setStatus(PlaylistStatus.STALE);
     } else {
      playlist = store.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
     }
    } else if(store.hasFailed()) {
     setStatus(PlaylistStatus.ERROR_LOADING);
    }
   } catch(FileNotFoundException e) {
    setStatus(PlaylistStatus.NOT_FOUND);
   } catch (IOException e) {
    e.printStackTrace();
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return playlist;
 }

 /**
  * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING. A
  * successful write broadcasts PLAYLIST_SAVED with the filename.
  */
 private void savePlaylist(Playlist aPlaylist, String filename) {
  boolean saved = false;
  if(aPlaylist != null && filename != null && !"".equals(filename)) {
   setStatus(PlaylistStatus.SAVING);
   store = new Playlist.PlaylistStore(aPlaylist);
   if(store != null) {
    try {
     store.write(this, filename);
     saved = true;
    } catch (IOException e) {
     e.printStackTrace();
    }
   }
  }
  if(saved) {
   setStatus(PlaylistStatus.SAVED);
   final Intent broadcastIntent = new Intent();
   broadcastIntent.setAction(broadcast_PLAYLIST_SAVED);
   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   broadcastIntent.putExtra(extra_FILENAME, filename);
   sendBroadcast(broadcastIntent);
  } else {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
  }
 }


 /**
  * Sends the current status name, so callers must call setStatus before this, as each caller here
  * does.
  */
 private void broadcastError(String filename, String playlistId) {
  final Intent broadcastIntent = new Intent();
  broadcastIntent.setAction(broadcast_ERROR);
  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  broadcastIntent.putExtra(extra_STATUS, status.name());
  if(filename != null) {
   broadcastIntent.putExtra(extra_FILENAME, filename);
  }
  if(playlistId != null) {
   broadcastIntent.putExtra(extra_PLAYLIST_ID, playlistId);
  }
  sendBroadcast(broadcastIntent);
 }

 static Playlist getCurrentPlaylist() {
  return currentPlaylist;
 }

 static void setCurrentPlaylist(Playlist aPlaylist) {
  currentPlaylist = aPlaylist;
 }

 static boolean isExpanding(ContextWrapper context) {
  return getStatus(context) == PlaylistStatus.EXPANDING;
 }

 /**
  * EXPANDING counts as loading, and also as saving in isSaving, because an expansion may end with
  * a save.
  */
 static boolean isLoading(ContextWrapper context) {
  PlaylistStatus currentStatus = getStatus(context);
  return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
 }

 static boolean isSaving(ContextWrapper context) {
  PlaylistStatus currentStatus = getStatus(context);
  return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
 }

 private static PlaylistStatus getStatus(ContextWrapper context) {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  if(prefs != null) {
   if(prefs.contains(STATUS)) { status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())); }
  }
  return status;
 }

 private void setStatus(PlaylistStatus aStatus) {
  status = aStatus;
  SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  if(prefs != null) {
   SharedPreferences.Editor editor = prefs.edit();
   if(editor != null) {
    editor.putString(STATUS, status.name());
    // commit writes synchronously, so the status is stored before the broadcast that follows, and
    // a receiver that queries isLoading sees the new value.
    editor.commit();
   }
  }
 }

 public Audio51953_PlaylistManager() {
  // IntentService uses this name for its worker thread.
  super("Audio51953_PlaylistManager");
 }

 @Override
 public void onCreate() {
  super.onCreate();
 }

 @Override
 public void onDestroy() {
  // A store that is writing is left alone so a save is not cut off. Pending or running reads and
  // expansions are cancelled.
  if(status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
   store.state = Playlist.PlaylistStore.StoreAction.CANCEL;
  }
  if(expander != null && (expander.isPending() || expander.isRunning())) {
   expander.cancel();
  }
  super.onDestroy();
 }

 @Override
 protected void onHandleIntent(Intent intent) {
  if (intent != null) {
   final String action = intent.getAction();
   if(action_LOAD.equals(action)) {
    setStatus(PlaylistStatus.LOADING);
    String filename = intent.getStringExtra(extra_FILENAME);
    // Without the extra, data older than one day is treated as stale.
    long maxAge = intent.getLongExtra(extra_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    if(filename == null || "".equals(filename)) {
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename, null);
    } else {
     Playlist playlist = loadPlaylist(filename, maxAge);
     // Cancellation is checked first, so a playlist read just before a CANCEL is thrown away
     // rather than published.
     if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
     } else if(playlist != null) {
      if(playlist != null) {
       final Intent broadcastIntent = new Intent();
       broadcastIntent.setAction(broadcast_PLAYLIST_LOADED);
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // Stored before the broadcast is sent, so receivers can read it through getCurrentPlaylist.
       setCurrentPlaylist(playlist);
       broadcastIntent.putExtra(extra_FILENAME, filename);
       sendBroadcast(broadcastIntent);
      }
     } else {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status says why nothing was loaded, for example STALE, NOT_FOUND or ERROR_LOADING.
      broadcastIntent.putExtra(extra_STATUS, status.name());
      broadcastIntent.putExtra(extra_FILENAME, filename);
      sendBroadcast(broadcastIntent);
     }
    }
   } else if(action_EXPAND.equals(action)) {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist source = Audio51953_PlaylistManager.getCurrentPlaylist();
    if(source != null) {
     // Captured before expansion, so error broadcasts name the source even if expansion yields
     // nothing.
     String expandingPlaylistId = source.id;
     int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
     int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
     int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
     int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
     String filename = intent.getStringExtra(extra_FILENAME);
     // An empty filename disables the save. A null filename passes this test, and savePlaylist
     // then rejects it with ERROR_SAVING.
     boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
     Playlist playlist = null;
     if(cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, source.id);
      return;
     } else {
      Resources res = getResources();
      if(res != null) {
       expander = new Playlist.PlaylistExpander(source.id, source.name);
       if(expander != null) {
        String[] trackFiles = res.getStringArray(filesResId);
        String[] trackTitles = res.getStringArray(titlesResId);
        String[] trackDescriptions = res.getStringArray(descriptionsResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);
        // The expanded playlist inherits album, artwork, author and genre from the source.
        expander.album = source.album;
        expander.artwork = source.artwork;
        expander.author = source.author;
        expander.genre = source.genre;
        playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
       }
      }
     }

     // A cancel during expand leaves the expander flagged, and this takes precedence over any
     // partial result.
     if(expander != null && expander.isCancelled()) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, expandingPlaylistId);
     } else if(playlist != null) {
      setStatus(PlaylistStatus.EXPANDED);
      if(playlist != null) {
       final Intent broadcastIntent = new Intent();
       broadcastIntent.setAction(broadcast_PLAYLIST_EXPANDED);
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       setCurrentPlaylist(playlist);
       broadcastIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
       sendBroadcast(broadcastIntent);
      }

      // Runs after the EXPANDED broadcast, and savePlaylist's SAVED or ERROR_SAVING status then
      // replaces EXPANDED.
      if(saveAfterExpanding) {
       savePlaylist(playlist, filename);
      }
     } else {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, expandingPlaylistId);
     }
    } else {
     // With no current playlist there is no id to report, so the error carries neither filename
     // nor id.
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
    }
   } else if(action_SAVE.equals(action)) {
    // SAVING is set even when savePlaylist then rejects the input, and its ERROR_SAVING replaces
    // it right away.
    setStatus(PlaylistStatus.SAVING);
    String filename = intent.getStringExtra(extra_FILENAME);
    savePlaylist(getCurrentPlaylist(), filename);
   } else if(action_CANCEL.equals(action)) {
    // cancelling is handled in onStartCommand
   }
  }
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
  // Runs on the main thread before the intent is queued, so it can reach a job already running in
  // onHandleIntent. The CANCEL intent still reaches onHandleIntent, which does nothing with it.
  if(intent != null && action_CANCEL.equals(intent.getAction())) {
   cancelled = true;
   if(store != null) {
    store.state = Playlist.PlaylistStore.StoreAction.CANCEL;
   }
   if(expander != null) {
    expander.cancel();
   }
   // stopSelf leads to onDestroy, which cancels any store or expander still pending.
   stopSelf();
  }
  return super.onStartCommand(intent, flags, startId);
 }
}
