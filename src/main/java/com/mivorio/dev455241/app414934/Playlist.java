/*
 * Holds the track list and a current index, and moves through them with previous and advance. In
 * SEQUENTIAL mode the play order is the list order; in SHUFFLE mode it is the permutation in
 * order, which is rebuilt lazily when its size no longer matches. PlaylistExpander gathers tracks
 * from parallel resource arrays, replacing playlist-type entries with the lines of an M3U file,
 * and build() copies them into a new Playlist. PlaylistStore writes a Playlist as JSON to a
 * private file and reads one back into a fresh instance. Volatile flags let another thread stop an
 * expand or a read between lines or buffers.
 */
package com.mivorio.dev455241.app414934;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current track, the repeat and shuffle modes and the player
 * state. Built by PlaylistExpander, kept on disk by PlaylistStore, played by AudioService.
 */
public class Playlist
{
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's next; COMPLETED is the end of a track, which repeats under ONE_TRACK. */
    enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The id is all that matches() compares; these fields are copied by build and saved by
     * PlaylistStore.
     */
    String id, name, author, album, artwork, genre;
    /** Asset folder the asset tracks sit in; null for the assets root. */
    String folder;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by build's addAll or by fromJson, on a playlist that is still being built.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order used while shuffling: a permutation of the item indexes. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentIndex maps every out-of-range value to -1.
     */
    private int currentIndex = -1;

    /** True when one of the track types names a playlist that has to be expanded first. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);

        // Stops at the shorter array, so surplus entries in either array are ignored; files only
        // bounds the loop.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST)
            {
                return true;
            }
        }
        return false;
    }

    /** Playlists keep their tracks in memory, so there is nothing to prepare before comparing. */
    static void ensureStore()
    {
    }

    AudioItem getItem(int index)
    {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    boolean isPlayable(int index)
    {
        AudioItem item = getItem(index);
        // An unexpanded playlist entry has a URL but cannot be played directly, so it is excluded.
        return item != null && item.url != null && item.url.length() > 0
                && item.source != AudioItem.Source.PLAYLIST;
    }

    String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    void setCurrentIndex(int index)
    {
        // With 3 items, setCurrentIndex(3) stores -1, not 3.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrent()
    {
        return getItem(currentIndex);
    }

    /** Position of the current track in the play order. */
    private int orderPosition()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // This happens when SHUFFLE was switched on for a list that was never shuffled. The
            // rebuild puts the current track first, so it returns position 0.
            if (order.size() != items.size())
            {
                shuffle();
            }
            // Gives -1 when there is no current track, so advance starts at position 0.
            return order.indexOf(currentIndex);
        }
        return currentIndex;
    }

    private int atOrderPosition(int position)
    {
        // In SEQUENTIAL mode a position is the item index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** Moves to the previous track in play order; wraps to the last one only under ALL_TRACKS. */
    void previous()
    {
        if (items.isEmpty())
        {
            return;
        }
        // With 3 items in SEQUENTIAL mode and current 0, the position is -1, which becomes 2 under
        // ALL_TRACKS and stays 0 otherwise. With no current track the position is -2, and the same
        // rule applies.
        int position = orderPosition() - 1;

        if (position < 0)
        {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = atOrderPosition(position);
    }

    /**
     * Moves to the next track in play order. A COMPLETED track stays current under ONE_TRACK. Past
     * the end it wraps under ALL_TRACKS; otherwise a MANUAL move stays on the last track.
     * @return false when a completed playlist has no next track.
     */
    boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // Only a COMPLETED track repeats; a MANUAL skip under ONE_TRACK still moves on. A current
        // track is required.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
        {
            return true;
        }
        // With currentIndex -1 the position is 0, so the first advance from nothing starts at the
        // head of the play order.
        int position = orderPosition() + 1;

        if (position >= items.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                // Past the end without wrapping, the current track is unchanged. A MANUAL move
                // returns true and stays on the last track, while COMPLETED returns false to end
                // playback. Example: 3 items, current 2, OFF gives position 3, so COMPLETED
                // returns false.
                return reason == AdvanceReason.MANUAL;
            }
            position = 0;
        }
        currentIndex = atOrderPosition(position);
        return true;
    }

    /** Makes a new random play order, starting with the current track if there is one. */
    void shuffle()
    {
        order.clear();
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
        Collections.shuffle(order);

        if (currentIndex != -1)
        {
            // Boxing makes this remove by value; remove(int) would instead drop the element at
            // that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** Same playlist: the same id. */
    boolean matches(Playlist other)
    {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist: a new list with the same id and tracks is another one. */
    boolean sameAs(Playlist other)
    {
        return other == this;
    }

    /** The same track URLs in the same order. */
    boolean sameTracks(Playlist other)
    {
        if (other == null || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            // Compared position by position, so the same tracks in another order do not count as
            // the same.
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Returns the first index whose item isSameAs the argument.
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null url never matches; the first equal URL wins.
            if (url != null && url.equals(items.get(i).url))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * Entries of the playlist type (an M3U file in the assets or at an http(s) URL) are replaced by
     * the tracks they list. expand runs on the caller's thread and stops early once cancelled.
     */
    static class PlaylistExpander
    {
        /** Application context for reading asset playlists, kept from the last expander given one. */
        private static Context appContext;

        String storageKey, name;
        String author, album, artwork, genre;
        String ownerClassName;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel() from another thread is seen by the loops in expand and readM3u.
         */
        private volatile boolean running, started, cancelled;

        PlaylistExpander(Context context)
        {
            // The application context lives as long as the process, so keeping it statically holds
            // no screen alive.
            appContext = context.getApplicationContext();
        }

        PlaylistExpander(String id, String name)
        {
            this.storageKey = id;
            this.name = name;
        }

        /** Adds the tracks of the array resources as they stand, without expanding any. */
        PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descsRes, int typesRes)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descs = res.getStringArray(descsRes);
            String[] types = res.getStringArray(typesRes);

            // The files array sets the count, and missing titles, descriptions or types become "".
            // Playlist-type entries are added as they are, so isPlayable is false for them.
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descs, i),
                        AudioItem.Source.fromType(entry(types, i))));
            }
            return this;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types)
        {
            // started is set at once, so isPending turns false. running is cleared in finally even
            // when readM3u throws an unchecked exception.
            started = true;
            running = true;
            try
            {
                // Cancellation is checked per entry, and tracks already added stay in the list.
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    AudioItem.Source source = AudioItem.Source.fromType(entry(types, i));

                    if (source == AudioItem.Source.PLAYLIST)
                    {
                        readM3u(files[i]);
                    }
                    else
                    {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descs, i), source));
                    }
                }
            }
            finally
            {
                running = false;
            }
            return this;
        }

        private static String entry(String[] values, int i)
        {
            // With a titles array of length 2, index 3 gives "".
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * Reads an M3U list. Entries with a scheme are remote files, or live streams when their
         * #EXTINF length is -1; entries without one are assets. A list that cannot be read adds
         * nothing.
         */
        private void readM3u(String location)
        {
            // Only an http or https prefix counts as remote; any other location is opened as an
            // asset path.
            boolean remote = location.startsWith("http://") || location.startsWith("https://");

            try
            {
                // A remote list is a blocking network read, so expand must run off the main
                // thread.
                InputStream in = remote ? new URL(location).openStream() : appContext.getAssets().open(location);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                try
                {
                    String line, title = null;
                    boolean live = false;

                    while (!cancelled && (line = reader.readLine()) != null)
                    {
                        line = line.trim();

                        if (line.startsWith("#EXTINF:"))
                        {
                            int comma = line.indexOf(',');
                            // "#EXTINF:" is 8 characters long. "#EXTINF:-1,Radio One" gives the
                            // length "-1", so live is true and the title is "Radio One".
                            // "#EXTINF:215" has no comma, so the length is "215" and the title is
                            // null.
                            String length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                            live = length.startsWith("-");
                            title = comma < 0 ? null : line.substring(comma + 1).trim();
                        }
                        else if (line.length() > 0 && !line.startsWith("#"))
                        {
                            // An entry without "://" is a relative asset path. Otherwise it is
                            // STREAM when the preceding #EXTINF had a negative length, and REMOTE
                            // when it did not.
                            AudioItem.Source source = !line.contains("://") ? AudioItem.Source.ASSET
                                    : live ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE;
                            items.add(new AudioItem(line, title != null ? title : line, "", source));
                            // The title and live flag are reset, so an #EXTINF applies only to the
                            // entry right after it.
                            title = null;
                            live = false;
                        }
                    }
                }
                finally
                {
                    // Closing the reader also closes the underlying stream.
                    reader.close();
                }
            }
            catch (IOException e)
            {
                // A missing asset or a network error is printed and dropped, and the tracks read
                // before it stay.
                e.printStackTrace();
            }
        }

        Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = storageKey;
            playlist.name = name;
            playlist.author = author;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The items are copied, so later additions to the expander do not change the playlist.
            // folder stays null and currentIndex stays -1.
            playlist.items.addAll(items);

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // With no current track yet, shuffle gives a plain random order.
                playlist.shuffle();
            }
            return playlist;
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        boolean isRunning()
        {
            return running;
        }

        /** Created but not started yet. */
        boolean isPending()
        {
            return !started && !cancelled;
        }

        void cancel()
        {
            cancelled = true;
        }
    }

    /** Writes and reads a playlist as JSON in the app's private files, with the time it was saved. */
    static class PlaylistStore
    {
        enum StoreAction { NONE, READ, WRITE, CANCEL }

        /**
         * Volatile so a CANCEL set from another thread is seen between buffers in read. read and
         * write each set their own value here.
         */
        volatile StoreAction state = StoreAction.NONE;
        long timestamp;

        private Playlist playlist;
        private boolean failed, running;

        PlaylistStore()
        {
        }

        PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the file; bad JSON marks the store failed, a missing file throws. */
        void read(Context context, String file) throws FileNotFoundException, IOException
        {
            // A store cancelled before it starts returns at once, keeping CANCEL and its current
            // playlist.
            if (isCancelled())
            {
                return;
            }
            state = StoreAction.READ;
            running = true;

            try
            {
                // A missing file propagates as FileNotFoundException, and the finally block still
                // clears running.
                InputStream in = context.openFileInput(file);
                StringBuilder text = new StringBuilder();

                try
                {
                    byte[] buffer = new byte[8192];
                    int count;

                    // Reads 8192-byte chunks until read returns no bytes; a cancel between chunks
                    // stops reading and skips the parse.
                    while (!isCancelled() && (count = in.read(buffer)) > 0)
                    {
                        text.append(new String(buffer, 0, count, "UTF-8"));
                    }
                }
                finally
                {
                    in.close();
                }

                if (!isCancelled())
                {
                    // timestamp is set first inside fromJson, so it can change even when the parse
                    // later fails and marks the store failed.
                    fromJson(new JSONObject(text.toString()));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                failed = true;
            }
            finally
            {
                running = false;
            }
        }

        void write(Context context, String file) throws IOException
        {
            state = StoreAction.WRITE;
            running = true;

            try
            {
                // Set before serialising so the saved file and this field carry the same time.
                timestamp = System.currentTimeMillis();
                byte[] data = toJson().toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);

                try
                {
                    out.write(data);
                }
                finally
                {
                    out.close();
                }
            }
            catch (JSONException e)
            {
                failed = true;
                // A JSON failure marks the store failed and reaches the caller as an IOException.
                throw new IOException(e);
            }
            finally
            {
                running = false;
            }
        }

        Playlist getPlaylist(Context context)
        {
            // The context is unused. This returns the given or last loaded playlist, and null on a
            // no-argument store before a successful read.
            return playlist;
        }

        boolean isCancelled()
        {
            return state == StoreAction.CANCEL;
        }

        boolean hasFailed()
        {
            return failed;
        }

        boolean isRunning()
        {
            return running;
        }

        /** Created but not reading or writing yet. */
        boolean isPending()
        {
            return state == StoreAction.NONE;
        }

        private JSONObject toJson() throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // org.json drops a key whose value is null, so missing fields come back through
            // fromJson's optString defaults.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("author", playlist.author);
            json.put("album", playlist.album);
            json.put("artwork", playlist.artwork);
            json.put("genre", playlist.genre);
            json.put("folder", playlist.folder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // Restored through setCurrentIndex, which turns an index outside the track list into
            // -1.
            json.put("currentIndex", playlist.currentIndex);

            JSONArray tracks = new JSONArray();

            for (AudioItem item : playlist.items)
            {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("desc", item.desc);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("source", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private void fromJson(JSONObject json) throws JSONException
        {
            Playlist loaded = new Playlist();
            // timestamp and tracks are required, and missing either fails the read; the other
            // top-level keys are optional.
            timestamp = json.getLong("timestamp");
            loaded.id = json.optString("id", null);
            loaded.name = json.optString("name", null);
            loaded.author = json.optString("author", null);
            loaded.album = json.optString("album", null);
            loaded.artwork = json.optString("artwork", null);
            loaded.genre = json.optString("genre", null);
            loaded.folder = json.optString("folder", null);
            // Missing modes fall back to OFF and SEQUENTIAL.
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));

            JSONArray tracks = json.getJSONArray("tracks");

            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                // Each track needs url and source; title and desc default to "".
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title", ""),
                        track.optString("desc", ""), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                loaded.items.add(item);
            }
            // Set after the tracks are added, so the index is checked against the full list.
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            // Assigned last, so a parse that fails partway never replaces the playlist already
            // held.
            playlist = loaded;
        }
    }
}
