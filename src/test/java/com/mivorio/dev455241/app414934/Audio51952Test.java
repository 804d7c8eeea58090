/*
 * Robolectric tests that join the Audio51952 screen to AudioService and AudioCacheService, along
 * with the downloader, cache loader and saver and ringtone service that Host is made fresh with.
 * AsyncTasks run inline from setUp onward, and most actions are followed by host.run(). The tests
 * then read playback state from player and download state from cache. Covered here: the playlist's
 * save and load cycle, its status broadcasts, the controls and modes, track info, permissions,
 * sharing, refresh, and the download, cancel and play-from-file paths against a local HttpServer.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio51952Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp()
    {
        // Every AsyncTask runs on the calling thread as soon as it is executed, so loads and info
        // lookups finish before the next step. Individual tests swap this executor when they need
        // a task held back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host().fresh(Audio51952_PlaylistManager.class, FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, SetRingtoneService.class);
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    private ActivityController<Audio51952> controller;

    /** Opens the screen from the launcher, as a tap on its entry does. */
    private Audio51952 open()
    {
        // The controller is kept in a field so that tests can pause, stop, restart or recreate the
        // same screen later.
        controller = host.open(Audio51952.class);
        return controller.get();
    }

    /** Saves the playlist that the screen's manager then loads: its tones, plus the tracks given. */
    private void savePlaylist(String[] files, String[] titles, String[] types) throws Exception
    {
        // Descriptions are left as an empty array of the right length, so only files, titles and
        // types vary. The result is written where the screen's manager loads it on the next open.
        Playlist playlist = new Playlist.PlaylistExpander("Audio51952/playlist_414934_455241_51952", null)
                .expand(files, titles, new String[files.length], types).build();
        new Playlist.PlaylistStore(playlist).write(app, "Audio51952_playlist.json");
    }

    private static HttpServer serve(String path, String type, String body) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to the path gets status 200, the given Content-Type, and the body in
        // UTF-8. The length passed is body.length(), which matches only for single-byte text like
        // the bodies used here.
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        return server;
    }

    private static View row(Audio51952 screen, int position)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480x1600 on each call makes sure the holder exists. Without
        // it, findViewHolderForAdapterPosition returns null and itemView fails.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the row's context menu as a long-press does and picks the entry with that title. */
    private void pick(Audio51952 screen, int position, int titleRes)
    {
        choose(screen, position, titleRes);
        host.run();
    }

    /** Picks the row's context menu entry, leaving the services it starts to the test. */
    private void choose(Audio51952 screen, int position, int titleRes)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // Entries are matched by their displayed title, read through the screen's resources,
            // not by group id. The first match wins.
            if (menu.getItem(i).getTitle().equals(screen.getString(titleRes)))
            {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleRes));
    }

    private void select(Audio51952 screen, int id)
    {
        // The item comes from the menu that the shadow holds, so its state is the one the screen
        // created.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        host.run();
    }

    private void click(Audio51952 screen, int id)
    {
        screen.findViewById(id).performClick();
        host.run();
    }

    private static View shownDialog()
    {
        // Only the most recent dialog is checked; it must be showing, and its decor view is
        // returned so its texts can be read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void playlistIsExpandedByItsManagerSavedAndLoadedNextTime()
    {
        Audio51952 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Chime", text(row(screen, 0), R.id.row_title));
        assertEquals("Bell", text(row(screen, 1), R.id.row_title));
        // The first open expands three tracks from resources and writes Audio51952_playlist.json.
        assertTrue(new File(app.getFilesDir(), "Audio51952_playlist.json").exists());

        controller.pause().stop().destroy();
        screen = open();
        // After destroy, the second open loads the saved file, and the manager records SAVED under
        // "STATUS" in its preferences.
        assertEquals("Low chime", text(row(screen, 2), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences(
                Audio51952_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void rowTapPlaysThroughAudioService()
    {
        Audio51952 screen = open();
        row(screen, 1).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getCurrentItem().title);
        assertEquals("Bell", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPauseResumeSkipAndSeek()
    {
        Audio51952 screen = open();
        // Play with no track chosen starts the first row, "Chime".
        click(screen, R.id.play);
        assertEquals("Chime", player.getCurrentItem().title);
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        click(screen, R.id.next);
        assertEquals("Bell", player.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Chime", player.getCurrentItem().title);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The bar's maximum is the 30000 ms duration that Host's media info gives each track.
        // Dragging to 12000 puts the player at 12 seconds and shows "0:12".
        assertEquals(30000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        // Only the main looper is idled here, which is enough for the seek and the time label.
        ShadowLooper.idleMainLooper();
        assertEquals(12, player.getPosition() / 1000);
        assertEquals("0:12", text(screen.getWindow().getDecorView(), R.id.time_current));
        select(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered()
    {
        Audio51952 screen = open();
        click(screen, R.id.indicator_shuffle);
        // The repeat indicator is clicked first, and then the menu sets ALL_TRACKS, which is the
        // mode that must survive recreate.
        click(screen, R.id.indicator_repeat);
        select(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        controller.recreate();
        host.run();
        screen = controller.get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The shadow's menu is prepared again, so its checks reflect the restored modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // One click on the repeat indicator from ALL_TRACKS gives OFF.
        click(screen, R.id.indicator_repeat);
        select(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void assetTrackInfoShowsTheTrackAndSurvivesRecreation()
    {
        Audio51952 screen = open();
        pick(screen, 0, R.string.audio_context_menu_track_info);
        View info = shownDialog();
        assertEquals("A short chime at 660 Hz.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        controller.recreate();
        host.run();
        // After recreate, the info dialog is shown again with the same description, and the list
        // has reloaded its three rows.
        assertEquals("A short chime at 660 Hz.", text(shownDialog(), R.id.description_text));
        assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void assetTrackInfoStillLoadingIsRestoredBeforeThePlaylistLoads()
    {
        Audio51952 screen = open();
        // Tasks are dropped so the info request is still pending at recreate; inline execution is
        // restored before the new screen starts.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(screen, 0, R.string.audio_context_menu_track_info);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        // Android brings the wait dialog (id 3) back before the playlist loads; Robolectric does not
        controller.get().showDialog(3);
        host.run();
        assertEquals("A short chime at 660 Hz.", text(shownDialog(), R.id.description_text));
    }

    @Test
    public void anUnreadableSavedPlaylistIsALoadErrorAndIsBuiltAgain() throws Exception
    {
        // A lone "{" is not valid JSON, so loading the saved playlist must fail.
        java.nio.file.Files.write(new File(app.getFilesDir(), "Audio51952_playlist.json").toPath(), "{".getBytes("UTF-8"));
        Audio51952 screen = open();
        Intent notLoaded = null;
        // The last NOT_LOADED broadcast is the one checked. It must carry ERROR_LOADING, and the
        // list must still end up with the three resource tracks.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
        {
            if (Audio51952_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(sent.getAction()))
                notLoaded = sent;
        }
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), notLoaded.getStringExtra(Audio51952_PlaylistManager.EXTRA_STATUS));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void screenStoppedBeforeItsServicesConnectUnbindsThem()
    {
        // The screen is stopped before host.run() gets a chance to connect its services, and no
        // bound connection may remain afterwards.
        Robolectric.buildActivity(Audio51952.class).create().start().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void liveStreamInfoComesFromItsStatusPage() throws Exception
    {
        // Read as in the assertions: the first field gives listeners (5), the fifth gives unique
        // listeners (4), and the last gives the song.
        HttpServer server = serve("/7.html", "text/html", "<html><body>5,1,10,100,4,128,Song A</body></html>");
        try
        {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            savePlaylist(new String[]{stream}, new String[]{"Radio"}, new String[]{"stream"});
            Audio51952 screen = open();
            pick(screen, 0, R.string.audio_context_menu_track_info);
            View info = shownDialog();
            assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Song A", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
            assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void notificationSoundIsSetAfterStoragePermission()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio51952 screen = open();
        // The storage permission is requested first, and no service may start until it is granted.
        pick(screen, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, SetRingtoneService is started with TYPE_NOTIFICATION and the "Bell"
        // item of row 1.
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Bell", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
    }

    @Test
    public void shareSendsTheRowOrTheTrackPlaying()
    {
        Audio51952 screen = open();
        pick(screen, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));

        row(screen, 2).performClick();
        host.run();
        select(screen, R.id.share);
        assertEquals("Listening to Low chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() throws Exception
    {
        // A one-track saved playlist is loaded first, so refresh must replace it with the
        // manager's own expansion, which starts with "Chime".
        savePlaylist(new String[]{"audio/Audio51952_bell.wav"}, new String[]{"Old bell"}, new String[]{"asset"});
        Audio51952 screen = open();
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item holds an action view while the work runs and loses it when the work is
        // done.
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals("Chime", text(row(screen, 0), R.id.row_title));
    }

    @Test
    public void refreshWhileATrackPlaysKeepsThatTrackCurrent()
    {
        Audio51952 screen = open();
        row(screen, 1).performClick();
        host.run();

        select(screen, R.id.refresh);

        assertEquals(1, player.getPlaylist().getCurrentIndex());
        // The track playing stays current at index 1 and its row stays activated, so next moves on
        // to "Low chime".
        assertTrue(row(screen, 1).isActivated());
        click(screen, R.id.next);
        assertEquals("Low chime", player.getTitle());
    }

    @Test
    public void trackIsDownloadedDeletedAndSyncedThroughTheBoundCache() throws Exception
    {
        HttpServer server = serve("/track.mp3", "audio/mpeg", "ID3 tone");
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            // The single track is of type "remote" and points at the local server, so the download
            // entries appear in its row menu.
            savePlaylist(new String[]{url}, new String[]{"Remote"}, new String[]{"remote"});
            Audio51952 screen = open();
            pick(screen, 0, R.string.audio_context_menu_download);
            // Downloading through the bound cache marks the URL and writes the file at
            // getFilePath, and the row shows "Downloaded".
            assertTrue(cache.isDownloaded(url));
            File file = new File(cache.getFilePath(url));
            assertTrue(file.exists());
            assertEquals("Downloaded", text(row(screen, 0), R.id.row_status));

            pick(screen, 0, R.string.audio_context_menu_delete_download);
            assertFalse(file.exists());
            assertFalse(cache.isDownloaded(url));

            // Back on screen, its CacheSyncTask clears a downloaded mark whose file is gone.
            cache.setDownloaded(url, true);
            controller.pause().stop().restart().resume();
            host.run();
            assertFalse(cache.isDownloaded(url));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void runningDownloadShowsInItsRowAndIsCancelled() throws Exception
    {
        CountDownLatch halfSent = new CountDownLatch(1);
        CountDownLatch sendRest = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The response declares 8 bytes but sends only 4, then blocks for up to 10 seconds
            // until the test releases it. This keeps the download in progress for as long as the
            // test needs.
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("ID3 ".getBytes());
            exchange.getResponseBody().flush();
            halfSent.countDown();
            try
            {
                sendRest.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write("tone".getBytes());
            exchange.close();
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
            savePlaylist(new String[]{url}, new String[]{"Remote"}, new String[]{"remote"});
            Audio51952 screen = open();
            // choose is used instead of pick, so the downloader intent stays queued and is run by
            // hand below.
            choose(screen, 0, R.string.audio_context_menu_download);
            Intent download = shadowOf(app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
            // onHandleIntent blocks on the stalled response, so it runs on its own thread while
            // the main looper keeps serving the screen.
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            assertTrue(halfSent.await(10, TimeUnit.SECONDS));
            // The loop waits up to 500 passes of 10 ms for the cache to report DOWNLOADING, idling
            // the main looper so the status can reach the service and the row.
            for (int i = 0; i < 500 && cache.getStatus(url) != CacheItem.CacheStatus.DOWNLOADING; i++)
            {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("Downloading", text(row(screen, 0), R.id.row_status));

            choose(screen, 0, R.string.audio_context_menu_cancel_download);
            // The cancel intent goes to the same downloader instance with start id 2 while the
            // first download is still running. Only then is the server allowed to finish.
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            sendRest.countDown();
            worker.join(10000);
            ShadowLooper.idleMainLooper();
            // The cancelled download ends as CANCELLED, the row says so, and the partial file is
            // removed.
            assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(url));
            assertEquals("Cancelled", text(row(screen, 0), R.id.row_status));
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
        finally
        {
            // The latch is released again here so that a handler still waiting is freed when the
            // test fails early.
            sendRest.countDown();
            server.stop(0);
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsFile() throws Exception
    {
        HttpServer server = serve("/track.mp3", "audio/mpeg", "ID3 tone");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        try
        {
            savePlaylist(new String[]{url}, new String[]{"Remote"}, new String[]{"remote"});
            Audio51952 screen = open();

            // Only the cached file can be played.
            ShadowMediaPlayer.setMediaInfoProvider(source -> null);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap().generateFilePath(url)),
                    new ShadowMediaPlayer.MediaInfo(30000, 0));
            pick(screen, 0, R.string.audio_context_menu_download_play);
            assertTrue(player.isPlaying());
            assertFalse(player.isStreaming());
        }
        finally
        {
            server.stop(0);
            // The downloaded file is removed after the test, whatever its outcome.
            new File(cache.getFilePath(url)).delete();
        }
    }
}
