/*
 * Runs playlist work off the main thread as an IntentService: load reads a playlist file and
 * checks its age, expand rebuilds the current playlist from four string-array resources and may
 * save the result, and save writes the current playlist to a file. Results go out as broadcasts in
 * the default category. The loaded or expanded playlist is kept in a static field that getPlaylist
 * exposes. Each state change is stored both in a volatile field and in private SharedPreferences,
 * which the static isLoading, isExpanding and isSaving read. Expand only works after a successful
 * load, since it starts from the current playlist.
 */
package com.mivorio.dev455241.app414934;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background.
 */
public class Audio51952_PlaylistManager extends IntentService {
	/**
	 * Handled one at a time, in arrival order, by onHandleIntent on the worker thread;
	 * ACTION_CANCEL is acted on in onStartCommand instead, so it can reach work already running.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev455241.app414934.Audio51952.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev455241.app414934.Audio51952.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev455241.app414934.Audio51952.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev455241.app414934.Audio51952.PlaylistManager.action.CANCEL";

	/**
	 * Carries only the filename; receivers read the playlist itself through getPlaylist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev455241.app414934.Audio51952.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Carries the filename and the status name, such as STALE or NOT_FOUND, that explains why
	 * nothing was loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev455241.app414934.Audio51952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev455241.app414934.Audio51952.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev455241.app414934.Audio51952.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Sent by broadcastError, whose EXTRA_STATUS holds whatever status was set just before the
	 * call.
	 */
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev455241.app414934.Audio51952.PlaylistManager.broadcast.ERROR";

	/**
	 * setStatus writes the status enum name under this file and key, so readStatus can check
	 * progress without a reference to the service.
	 */
	public static final String PREFERENCES_NAME = "com.mivorio.dev455241.app414934.Audio51952.PlaylistManager";
	public static final String PREFERENCES_KEY_STATUS = "STATUS";

	public static final String EXTRA_FILENAME =
			"com.mivorio.dev455241.app414934.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; zero or a negative value turns the age check off, and a missing extra means
	 * one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455241.app414934.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev455241.app414934.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev455241.app414934.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Resource ids of string arrays consumed by expand; a missing extra becomes 0, which
	 * getStringArray rejects with Resources.NotFoundException.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev455241.app414934.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev455241.app414934.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev455241.app414934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev455241.app414934.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev455241.app414934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance and is shared with callers through getPlaylist
	 * and setPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so later load or expand requests on this
	 * instance report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Each load or save replaces the store, so a cancel reaches only the latest one.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;

	public Audio51952_PlaylistManager() {
		super("Audio51952_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. A failed
	 * header is ERROR_LOADING; a cancelled one leaves the status unchanged, still LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				store.read(this, filename);
				// A cancelled read returns null without a status change; onHandleIntent then sees
				// store.isCancelled and reports CANCELLED_LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// With the default one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
				// ago is STALE and one stamped an hour ago is FRESH.
				long ageMillis = now - store.timestamp;
				if (maxAgeMillis > 0) {
					// A negative age, where the stored timestamp is later than now, also counts as
					// stale.
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A null filename still reaches broadcastError, which then omits the filename extra.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before writing so that onDestroy leaves this store running instead of cancelling the
		// write.
		setStatus(PlaylistStatus.SAVING);

		store = new Playlist.PlaylistStore(p);
		if (store == null) {
			return;
		}
		try {
			store.write(this, filename);

			// Set before the broadcast, so a receiver calling isSaving sees the save as finished.
			setStatus(PlaylistStatus.SAVED);

			// Broadcast to interested parties
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is stored before this returns and before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding, as is isSaving, so either check treats an expand as busy.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while an earlier intent may still be in onHandleIntent, so
			// it flags the field and signals the store and expander directly.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = Playlist.PlaylistStore.StoreAction.CANCEL;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long.
				final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MILLISECS_PER_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three flags counts, and it overrides a loaded playlist, which is then
				// discarded without updating currentPlaylist.
				final boolean cancelled = this.cancelled
						|| (store != null && store.isCancelled())
						|| (expander != null && expander.isCancelled());
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (p == null) {
						// Broadcast to interested parties
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						if (p != null) {
							// Broadcast to interested parties
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling getPlaylist get
							// the new playlist.
							currentPlaylist = p;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so error broadcasts after expansion still name the playlist that was being
				// expanded.
				String playlistId = originalPlaylist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still gives true when the flag is set, and savePlaylist then
				// reports ERROR_SAVING; an empty filename gives false.
				boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Catches a cancel that arrived before expansion started.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(originalPlaylist.id,
								originalPlaylist.name);
						if (expander != null) {
							String[] playlistFiles = res.getStringArray(filesResId);
							String[] playlistTitles = res.getStringArray(titlesResId);
							String[] playlistDescriptions =
									res.getStringArray(descriptionsResId);
							String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

							expander.album = originalPlaylist.album;
							expander.genre = originalPlaylist.genre;
							expander.author = originalPlaylist.author;
							expander.artwork = originalPlaylist.artwork;

							p = expander.expand(playlistFiles, playlistTitles, playlistDescriptions,
									playlistTrackTypes).build();
						}
					}
				}
				// Checked after expand returns, so a cancel during expansion discards its result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							// Broadcast to interested parties
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist before the broadcast, so receivers and
							// a following save see the expanded one.
							currentPlaylist = p;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast and moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				return;
			}
		}
	}
}
