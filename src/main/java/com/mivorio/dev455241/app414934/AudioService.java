/*
 * A bound and started service that owns one MediaPlayer at a time and drives it through a
 * Playlist. play builds a fresh player for the chosen index and prepares it asynchronously;
 * onPrepared starts it, and onCompletion asks the playlist to advance, then plays the new index or
 * stops. Every state change goes through setState, which mirrors the state into the playlist,
 * restarts or cancels the one-second position ticker, and broadcasts. Screens bind through
 * ServiceBinder to call setPlaylist and the getters, and they send start, pause, stop, next and
 * previous intents. The cache receiver can also start a track once its download is ready.
 */
package com.mivorio.dev455241.app414934;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets through their file descriptor, a remote file from its
 * file in the audio cache when downloaded there, other remote files and live streams by URI.
 * Screens bind to it for its state and send it the start, pause, stop, next and previous actions
 * it hands out. It reports through the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.mivorio.dev455241.app414934";

    static final String ACTION_START = PACKAGE + ".audio.action.START";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String ACTION_PREV = PACKAGE + ".audio.action.PREV";

    static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /** Track to start at when a start request names none and the playlist has no current track. */
    public int startIndex;

    /**
     * Bound to the main looper, so the position ticker runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /**
     * Kept apart from the playlist so getRepeatMode has a value before a playlist is set.
     * setPlaylist overwrites it with the playlist's mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. The duration, position, seek, pause and
     * resume paths check it, because those calls only apply to a prepared player.
     */
    private boolean prepared;
    /**
     * Set by a screen before the playlist arrives. setPlaylist consumes it once.
     */
    private boolean pendingStart;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * Whether the current remote track plays from its downloaded file. isStreaming reads it.
     */
    private boolean fromCache;
    private String title = "";

    /** Reports the position every second while playing. */
    private final Runnable positionTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops rescheduling itself once the state leaves Playing. setState also removes it on
            // each change, so at most one tick is pending.
            if (state == PlayerState.Playing)
            {
                broadcastPosition();
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** Plays a track that the audio cache has downloaded, or already held, when asked to (AUTOPLAY). */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Finds the playlist track whose URL matches the downloaded URI. The result is -1
            // without a playlist or without a match, and then nothing plays.
            int index = playlist != null ? playlist.indexOfUrl(intent.getStringExtra(PACKAGE + ".extra.FROM_URI")) : -1;

            // Only downloads that asked for autoplay start playback, and they replace whatever
            // track is playing.
            if (intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false) && index >= 0)
            {
                play(index);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        IntentFilter filter = new IntentFilter(PACKAGE + ".AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for the audio cache's DOWNLOADED and ALREADY_IN_CACHE results under the default
        // category.
        AudioCacheService.registerLocalReceiver(this, cacheReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service, through which screens call its
        // package-private methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action, and the service then only returns.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_START.equals(action))
        {
            // -1 means no index was given. With a playlist it falls back to the current track, or
            // to startIndex when there is none. For example, current index 3 gives 3, and current
            // -1 with startIndex 0 gives 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

            if (playlist != null && index < 0)
            {
                index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : startIndex;
            }
            // Starting the paused current track resumes from the paused position instead of
            // preparing the track again.
            if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex())
            {
                resume();
            }
            else
            {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action) && playlist != null)
        {
            // The playlist decides which index a manual skip lands on; play then loads whatever
            // index it now reports.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        else if (ACTION_PREV.equals(action) && playlist != null)
        {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // Not sticky: after being killed, the service is only recreated when new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(cacheReceiver);
        // Releases the player so its native resources go with the service.
        release();
        super.onDestroy();
    }

    String getStartAction()
    {
        return ACTION_START;
    }

    String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    String getStopAction()
    {
        return ACTION_STOP;
    }

    String getNextAction()
    {
        return ACTION_NEXT;
    }

    String getPrevAction()
    {
        return ACTION_PREV;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    /** Takes a playlist to play; with a start pending, it starts playing at startIndex. */
    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        if (playlist != null)
        {
            repeatMode = playlist.repeatMode;
            // The playlist carries the player state, so screens holding only the playlist can see
            // it.
            playlist.playerState = state;

            if (pendingStart)
            {
                pendingStart = false;
                // A pending start uses startIndex, not the playlist's current index.
                play(startIndex);
            }
        }
    }

    void setPendingStart(boolean pendingStart)
    {
        this.pendingStart = pendingStart;
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode()
    {
        // Prefers the playlist's mode when a playlist is set, so a mode changed on the playlist
        // directly is the one reported.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlayerState getPlayerState()
    {
        return state;
    }

    boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    boolean isPreparing()
    {
        return state == PlayerState.Preparing;
    }

    /** Playing from the network rather than from the app's own files. */
    boolean isStreaming()
    {
        // Assets and downloaded files are local. A remote or stream track not read from the cache
        // counts as streaming.
        return currentItem != null && currentItem.isUrlBased() && !fromCache;
    }

    boolean hasTrack()
    {
        // True from play until release, including while preparing.
        return player != null && currentItem != null;
    }

    /** The now-playing text. */
    String getTitle()
    {
        return title;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** Length of the track in milliseconds, -1 when not known (not prepared, or a live stream). */
    int getDuration()
    {
        int duration = prepared ? player.getDuration() : -1;
        // Live streams report a duration of zero or less; both they and an unprepared player give
        // -1.
        return duration > 0 ? duration : -1;
    }

    int getPosition()
    {
        // Milliseconds from the start of the track, or -1 before preparation.
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int millis)
    {
        if (prepared)
        {
            // The seek completes asynchronously; onSeekComplete then broadcasts the new position.
            player.seekTo(millis);
        }
    }

    private void play(int index)
    {
        // Without a playlist there is no item, and play only stops.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        // The previous player is always released first, so no more than one MediaPlayer exists.
        release();

        // An index the playlist cannot play stops playback and clears the title. playlist is
        // non-null past the first test, because a null playlist leaves item null.
        if (item == null || !playlist.isPlayable(index))
        {
            currentItem = null;
            setTitle("");
            setState(PlayerState.Stopped);
            return;
        }
        // The playlist's current index moves only once the track is known to be playable.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        // Plays on the music audio stream.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        try
        {
            if (item.isAssetBased())
            {
                // Asset paths are relative to the playlist's folder when it has one. For example,
                // folder "music" and url "a.mp3" give "music/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            }
            else
            {
                // A download is stored under the cache's path for its URI only once complete
                File cached = new File(new AudioCacheMap().generateFilePath(item.url));
                // Only REMOTE tracks use the cache; a stream's URL is never looked up there, even
                // if a file exists.
                fromCache = item.isDownloadable() && cached.exists();

                if (fromCache)
                {
                    player.setDataSource(cached.getPath());
                }
                else
                {
                    // Remote tracks that are not yet downloaded, and live streams, play straight
                    // from the URI.
                    player.setDataSource(this, Uri.parse(item.url));
                }
            }
            // Listeners hear of the new track before the title and the Preparing state are
            // broadcast.
            sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            // An untitled track shows its URL as the now-playing text.
            setTitle(item.title != null && item.title.length() > 0 ? item.title : item.url);
            setState(PlayerState.Preparing);
            // Returns at once. onPrepared or onError follows when the source is ready or fails.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A missing asset, a bad URI or a rejected data source ends in Stopped with an error
            // broadcast.
            fail(e.toString());
        }
    }

    private void resume()
    {
        // Applies only to a prepared, paused player; in any other case the call does nothing.
        if (prepared && state == PlayerState.Paused)
        {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause()
    {
        if (prepared && state == PlayerState.Playing)
        {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
        setTitle("");
        // Ends the service after a stop, though it keeps running while screens are still bound.
        stopSelf();
    }

    private void release()
    {
        // The ticker is removed before the player goes, so no tick reads a released player.
        handler.removeCallbacks(positionTicker);
        prepared = false;

        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void fail(String message)
    {
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
        // Unlike stop, this does not clear the now-playing title.
        sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // Playback begins as soon as preparation ends; there is no prepared-but-idle state.
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // A true result from advance plays the playlist's new current index. A false result stops
        // playback and ends the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail(getString(R.string.error_playing_track, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        broadcastPosition();
    }

    private void broadcastPosition()
    {
        // Reads the position when the broadcast is sent; it is -1 when the player is not prepared.
        sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    private void setTitle(String text)
    {
        title = text;
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void setState(PlayerState newState)
    {
        state = newState;

        if (playlist != null)
        {
            playlist.playerState = newState;
        }
        // Any previous tick is dropped on every change. A new one is scheduled one second later
        // only for Playing.
        handler.removeCallbacks(positionTicker);

        if (newState == PlayerState.Playing)
        {
            handler.postDelayed(positionTicker, 1000L);
        }
        // The player type sent is always 0.
        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    @Override
    public void sendBroadcast(Intent intent)
    {
        // Every broadcast of this service gets the default category and is limited to this app's
        // package, so other apps do not receive them.
        super.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
