/*
 * Tests the playlist and service rules outside any activity. It covers expanding playlist entries
 * into tracks, the age check when Audio51950_PlaylistManager loads a stored playlist, and how
 * repeat and shuffle pick the next index. It also covers what AudioService does when a track ends.
 * The manager is run by calling onHandleIntent directly, and its answer is the last broadcast
 * sent. The service test makes every media source 1000 ms long and advances the main looper's
 * clock to end each track.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the audio jobs rest on: expansion, the stored playlist's age, repeat and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class AudioCoreTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of asset entries whose file, title and description are all the given
     * title; the expander gets no display name.
     */
    private static Playlist playlist(String... titles)
    {
        String[] types = new String[titles.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("list", null).expand(titles, titles, titles, types).build();
    }

    @Test
    public void expansionReplacesAnM3uByItsTracksAndStopsWhenCancelled() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Two entries: one with duration -1 on http, expected to be a live stream, and one
            // with duration 61 pointing at an https .mp3, expected to be a remote track.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1/live\n#EXTINF:61,Talk\nhttps://127.0.0.1/talk.mp3\n"
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
            Playlist expanded = expander.expand(new String[]{"a.wav", url}, new String[]{"A", "B"},
                    new String[]{"", ""}, new String[]{"asset", "playlist"}).build();

            // The asset entry stays first and the playlist entry is replaced by its two tracks,
            // giving 3; the expander is no longer running after build.
            assertEquals(3, expanded.size());
            assertEquals(AudioItem.Source.ASSET, expanded.getItem(0).source);
            assertEquals("Live", expanded.getItem(1).title);
            assertTrue(expanded.getItem(1).source.isLiveStream());
            assertEquals(AudioItem.Source.REMOTE, expanded.getItem(2).source);
            assertFalse(expander.isRunning());

            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("list", "List");
            // Cancelled before expand, it yields an empty playlist even though the URL is
            // reachable.
            cancelled.cancel();
            assertEquals(0, cancelled.expand(new String[]{url}, null, null, new String[]{"playlist"}).build().size());
        }
        finally
        {
            server.stop(0);
        }
        assertTrue(Playlist.isExpandable(app, R.array.Audio51950_track_types, R.array.Audio51950_track_files));
    }

    /**
     * Runs one LOAD request synchronously for list.json with the given maximum age in milliseconds
     * and returns the broadcast it ended with.
     */
    private Intent load(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev455241.app414934.Audio51950.PlaylistManager.action.LOAD")
                .putExtra(Audio51950_PlaylistManager.EXTRA_FILENAME, "list.json")
                .putExtra(Audio51950_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        Robolectric.buildIntentService(Audio51950_PlaylistManager.class).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void theManagerLoadsAStoredPlaylistOnlyWhileItIsYoungerThanTheMaximumAge() throws Exception
    {
        // Writes a fresh two-track playlist; with a 60000 ms limit it loads and becomes the
        // current playlist.
        new Playlist.PlaylistStore(playlist("A", "B")).write(app, "list.json");
        assertEquals(Audio51950_PlaylistManager.BROADCAST_PLAYLIST_LOADED, load(60000L).getAction());
        assertEquals(2, Audio51950_PlaylistManager.getCurrentPlaylist().size());

        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                app.getFileStreamPath("list.json").toPath()), "UTF-8"));
        // Setting the stored timestamp to 120000 ms ago makes it older than the 60000 ms limit, so
        // the load is refused as STALE; with 0 as the limit the same file loads, so 0 applies no
        // age check.
        json.put("timestamp", System.currentTimeMillis() - 120000L);
        try (OutputStream out = app.openFileOutput("list.json", 0))
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
        Intent stale = load(60000L);
        assertEquals(Audio51950_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(Audio51950_PlaylistManager.EXTRA_STATUS));
        assertEquals(Audio51950_PlaylistManager.BROADCAST_PLAYLIST_LOADED, load(0L).getAction());

        // With the file gone, the status is NOT_FOUND.
        app.deleteFile("list.json");
        assertEquals("NOT_FOUND", load(0L).getStringExtra(Audio51950_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void repeatAndShuffleDecideTheNextTrack()
    {
        Playlist list = playlist("A", "B", "C");
        // Index 2 is the last of three: with repeat off, a completed track there reports false,
        // and a manual advance stays at 2.
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK makes completion report true and keep index 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, a manual advance from the last track wraps to 0, and previous from 0
        // wraps back to 2.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        // Shuffled, each track comes once before the order starts again
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // The current index plus two completed advances must give 3 distinct indices; then, with
        // repeat off, the next completion at the end of the shuffled order reports false.
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(list.getCurrentIndex());
        for (int i = 0; i < 2; i++)
        {
            list.advance(Playlist.AdvanceReason.COMPLETED);
            seen.add(list.getCurrentIndex());
        }
        assertEquals(3, seen.size());
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void theServiceRepeatsOrAdvancesWhenATrackEnds()
    {
        // Every source reports a 1000 ms duration, so idling 1500 ms passes the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist list = new Playlist.PlaylistExpander(app).withTracks(app, R.array.Audio51950_track_files,
                R.array.Audio51950_track_titles, R.array.Audio51950_track_descriptions, R.array.Audio51950_track_types)
                .build();
        list.setCurrentIndex(0);
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The service's own start action begins playback of index 0; after 1500 ms ONE_TRACK has
        // played it again, so it is still playing "Low tone".
        service.onStartCommand(new Intent(service.getStartAction()), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals("Low tone", service.getTitle());

        // The next entry is the unexpanded M3U, which cannot be played
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of the track moves to index 1, and the player ends up Stopped
        // there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(1, list.getCurrentIndex());
    }
}
