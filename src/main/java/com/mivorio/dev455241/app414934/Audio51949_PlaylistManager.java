/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static playlist that getCurrentPlaylist returns to any caller. Each
 * request records its progress in a status field and mirrors it to private shared preferences
 * under "STATUS", so static queries such as isLoading can read it through any ContextWrapper
 * without holding the service. Outcomes go out as broadcasts with the default category: loaded,
 * not loaded, expanded, saved, or an error carrying the status name. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the running store or expander and stops the
 * service.
 */
package com.mivorio.dev455241.app414934;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51949_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives the service instance; LOAD and EXPAND replace it only on success, and
   * EXPAND and SAVE read from it.
   */
  private static Playlist currentPlaylist;
  /**
   * The store and expander are replaced per request on the worker thread but read by onDestroy and
   * onStartCommand on the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistStore store;
  /**
   * Set by a CANCEL intent and never cleared by any code here; LOAD and EXPAND check it, SAVE does
   * not.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the status; broadcasts read this field, while the static queries read the
   * preference copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio51949_PlaylistManager()
  {
    super("Audio51949_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the playlist only when the read neither failed nor was cancelled and the stored
   * timestamp is within maxAgeMillis; otherwise returns null with status STALE, NOT_FOUND or
   * ERROR_LOADING. Example: with a maxAge of 86400000 and a timestamp 25 hours old, age is
   * 90000000, which is greater, so STALE. A maxAge of zero or less turns the age check off.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.store = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (this.store != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Now is taken before the read, so the time the read takes is not counted in the age.
        long now = System.currentTimeMillis();
        this.store.read(this, filename);
        if ((!this.store.isCancelled()) && (!this.store.hasFailed()))
        {
          long age = now - this.store.timestamp;
          // A negative age means the timestamp lies in the future, which is treated as stale too.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.store.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          return playlist;
        }
        // A failed store is ERROR_LOADING. A cancelled one returns null without changing the
        // status; cancellation is detected by the caller.
        if (this.store.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // A missing file is reported as NOT_FOUND rather than as an error, and no stack trace is
        // printed.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast;
   * otherwise writes through a new store and broadcasts PLAYLIST_SAVED with the filename, leaving
   * the status SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.store = new Playlist.PlaylistStore(playlist);
    if (this.store == null)
      return;
    try
    {
      this.store.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(savedIntent);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    // Reached only when write throws an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is set before the preference, so a broadcast built right after this call carries the
   * new name.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // commit writes synchronously, so a status read right after sees the
    // new value.
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers always get the status name, but the filename and playlist ID extras only when
   * non-null, so either may be absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      errorIntent.putExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    // LOADING and EXPANDING both count as loading.
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    // EXPANDING counts as saving as well as SAVING, whether or not SAVE_AFTER_EXPANDING was set.
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    // Falls back to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
    // stored text names no PlaylistStatus constant.
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", storedStatus.name()));
    return storedStatus;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A store that is saving is left to finish; other pending or running store work is flagged
    // CANCEL, and a pending or running expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isPending()) || (this.store.isRunning())))
      this.store.state = Playlist.PlaylistStore.StoreAction.CANCEL;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.FILENAME");
      // Default maximum age is one day
      long maxAge = intent.getLongExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A missing or empty filename fails before any store is created.
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation overrides any result: the flag from onStartCommand or a cancelled store or
      // expander gives CANCELLED_LOADING even if a playlist was read.
      if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The STATUS extra tells receivers whether the result was STALE, NOT_FOUND or ERROR_LOADING.
      if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(notLoadedIntent);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before the broadcast, so receivers calling
        // getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(loadedIntent);
      }
      return;
    }
    else if ("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the current static playlist; with none loaded it fails at once with
      // ERROR_EXPANDING.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      boolean saveAfterExpanding = false;
      // A missing extra leaves an ID of 0, and getStringArray throws Resources.NotFoundException
      // for an ID with no resource.
      int filesResId = intent.getIntExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.FILENAME");
      // Needs both the SAVE_AFTER_EXPANDING flag and a filename other than the empty string; a
      // null filename still passes here and is then rejected by savePlaylist with ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expanded;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(source.id, source.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            playlistExpander.name = source.name;
            playlistExpander.author = source.author;
            playlistExpander.album = source.album;
            playlistExpander.artwork = source.artwork;
            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
      }
      else
      {
        expanded = null;
      }
      // An expander cancelled during expansion overrides the result, reporting CANCELLED_EXPANDING
      // with the ID taken before expansion.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // As in LOAD, the static playlist is replaced before the broadcast goes out.
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          sendBroadcast(expandedIntent);
        }
        // The save runs on the same worker thread after the expanded broadcast, so the status
        // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(expanded, filename);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    else if ("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.action.SAVE".equals(action))
    {
      // Status is SAVING before the checks in savePlaylist, which may switch it straight to
      // ERROR_SAVING for a null playlist or filename.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.FILENAME"));
      return;
    }
    else if ("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
   * request is still inside onHandleIntent. It flags the store and expander and calls stopSelf;
   * the CANCEL intent still goes to super and later reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null)
        this.store.state = Playlist.PlaylistStore.StoreAction.CANCEL;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
