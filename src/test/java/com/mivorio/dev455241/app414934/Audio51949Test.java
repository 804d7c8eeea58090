/*
 * Drives the Audio51949 screen end to end under Robolectric, with a Host running the audio service
 * and the playlist manager from the intents the screen sends. The tests cover row playback,
 * refresh, first-run expansion and saving, reloading the saved list, and the track info dialog for
 * an asset, a live stream and a missing track. The live stream test serves the status page from a
 * local HttpServer whose body is swapped through statusPage. Helpers lay out the list to reach
 * rows, select context menu entries, and poll the main looper until a background fetch has shown
 * its dialog. tearDown stops the server and resets DataSource, so neither carries into later
 * tests.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Audio51949's own paths: its playlist manager and the track info dialog reached through
 * Audio51949ItemCallback and its siblings. Host runs the player and the manager (a fresh one per request) from the
 * intents the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio51949Test
{
    /**
     * Prefix of the manager's intent actions. managerActions strips it off to leave names such as
     * "LOAD" and "EXPAND".
     */
    private static final String ACTION = "com.mivorio.dev455241.app414934.Audio51949.PlaylistManager.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService player;
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile String statusPage;

    @Before
    public void setUp()
    {
        // Built before any screen starts, so the requests a screen sends while starting are
        // available to host.run().
        this.host = new Host().fresh(Audio51949_PlaylistManager.class);
        // Every data source reports a 500 ms duration with no preparation delay, so any track can
        // be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The AudioService instance the host runs; the tests use it to check playback.
        this.player = this.host.service(AudioService.class);
    }

    @After
    public void tearDown()
    {
        if (this.server != null)
        {
            this.server.stop(0);
        }
        // Undoes setFileDescriptorTransform from the tag test.
        DataSource.reset();
    }

    @Test
    public void launcherOpensTheScreenAndARowPlaysItsTrack()
    {
        Audio51949 screen = this.host.open(Audio51949.class).get();

        // Row 1 is the second track, "Beep", and host.run() carries out the play request that the
        // click sends.
        row(screen, 1).performClick();
        this.host.run();

        assertTrue(this.player.isPlaying());
        assertEquals("Beep", this.player.getTitle());
        // The title is checked in the screen's header as well as in the service, which shows that
        // the screen heard back from the player.
        assertEquals("Beep", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void refreshWhileATrackPlaysKeepsThatTrackCurrent()
    {
        Audio51949 screen = this.host.open(Audio51949.class).get();
        row(screen, 1).performClick();
        this.host.run();

        // Refresh is chosen through the options menu, as a user would. The reload must keep index
        // 1 current with its row activated, and Next must then move on to "Bloop".
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        this.host.run();

        assertEquals(1, this.player.getPlaylist().getCurrentIndex());
        assertTrue(row(screen, 1).isActivated());
        screen.findViewById(R.id.next).performClick();
        this.host.run();
        assertEquals("Bloop", this.player.getTitle());
    }

    @Test
    public void managerExpandsAndSavesThePlaylistThenLoadsItBack()
    {
        // Kept as a controller so that this first screen can later be paused, stopped and
        // destroyed.
        ActivityController<Audio51949> controller = Robolectric.buildActivity(Audio51949.class).setup();
        Audio51949 first = controller.get();
        this.host.run();
        // Nothing saved yet: LOAD reports PLAYLIST_NOT_LOADED, so the screen asks for EXPAND,
        // which saves after expanding.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        // All three tracks appear, in playlist order.
        assertEquals(Arrays.asList("Chime", "Beep", "Bloop"), rowTitles(first));
        // The save that follows EXPAND leaves this JSON file in app storage, and the second screen
        // loads it.
        assertTrue(new File(this.app.getFilesDir(), "Audio51949_playlist.json").exists());

        // Tears down the first screen and runs whatever it sent while closing.
        controller.pause().stop().destroy();
        this.host.run();
        // handled is cleared so that only the second screen's requests are counted.
        this.host.handled.clear();
        Audio51949 second = Robolectric.buildActivity(Audio51949.class).setup().get();
        this.host.run();
        // The saved list arrives as PLAYLIST_LOADED and is written back, with no expansion.
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions());
        assertEquals(Arrays.asList("Chime", "Beep", "Bloop"), rowTitles(second));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception
    {
        // Every file descriptor maps to the data source "asset", so metadata registered under that
        // name is returned for any asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Choir");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Audio51949 screen = Robolectric.buildActivity(Audio51949.class).setup().get();
        this.host.run();

        // Row 0 is "Chime", an asset track.
        Dialog info = chooseTrackInfo(screen, 0);

        // The title and description come from the playlist entry, and the artist and year come
        // from the tags. No album tag is set, so the album view is hidden.
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bell Choir", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A half-second chime at 523 Hz.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPage() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back below to build the stream
        // URL.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange ->
        {
            // statusPage is read at request time, so the test can change the page between the two
            // dialogs.
            byte[] body = this.statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        // A one-track playlist of type "stream" at /live on this server. StreamInfoTask then asks
        // the same host and port for /7.html.
        saveOneTrackPlaylist("http://127.0.0.1:" + this.server.getAddress().getPort() + "/live", "stream");
        Audio51949 screen = Robolectric.buildActivity(Audio51949.class).setup().get();
        this.host.run();

        // The fields are: 3 current, status 1, peak 10, max 100, 2 unique, bitrate 128, and the
        // song "Song A".
        this.statusPage = "<html><body>3,1,10,100,2,128,Song A</body></html>";
        Dialog info = chooseTrackInfo(screen, 0);
        // The title shows the track's title, then a blank line, then the song from the page.
        assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Song A", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

        // A page that is not a status page is kept as the last bad one, and the track's own info
        // is shown. (Robolectric prepares a managed dialog only when it creates it.)
        screen.removeDialog(2);
        // "Not here" has no numeric fields, so the task returns the raw text. The screen keeps
        // that text as lastBadHtml and shows the track's own info.
        this.statusPage = "Not here";
        info = chooseTrackInfo(screen, 0);
        assertEquals("Not here", screen.lastBadHtml);
        assertEquals("Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("On air", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoFallsBackWhenThereIsNothingToRead() throws Exception
    {
        // An asset path with no file behind it, so opening it fails and there are no tags.
        saveOneTrackPlaylist("audio/missing.wav", "asset");
        Audio51949 screen = Robolectric.buildActivity(Audio51949.class).setup().get();
        this.host.run();

        // An asset that cannot be opened shows the track's own title and description.
        Dialog info = chooseTrackInfo(screen, 0);
        assertEquals("Live", text(info, R.id.title_text));
        assertEquals("On air", text(info, R.id.description_text));
        // Without tags the artist view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // The wait dialog prepared with no track (as when it is restored) closes with a toast.
        screen.showDialog(3);
        // Runs the queued main-thread work so the dialog can close and show its toast.
        ShadowLooper.idleMainLooper();
        assertEquals(this.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpandThatFindsTheManagerCancelledReportsThatAlone()
    {
        // An empty playlist, built without tracks, is set as current so that EXPAND has a playlist
        // to work on.
        Audio51949_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Audio51949/playlist_414934_455241_51949", null).build());
        Audio51949_PlaylistManager manager = Robolectric.buildService(Audio51949_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, as a real start would, so the cancel is already
        // recorded when EXPAND is handled directly on the test thread.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(ACTION + "EXPAND"));

        List<String> errors = new ArrayList<String>();
        // Collects the STATUS extra of every ERROR broadcast. The list must hold
        // CANCELLED_EXPANDING alone, with no second error from the same run.
        for (Intent sent : shadowOf(this.app).getBroadcastIntents())
        {
            if (sent.getAction().endsWith("Audio51949.PlaylistManager.broadcast.ERROR"))
            {
                errors.add(sent.getStringExtra("com.mivorio.dev455241.app414934.PlaylistManager.extra.STATUS"));
            }
        }
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
    }

    /** The actions of the manager's requests that the host ran. */
    private List<String> managerActions()
    {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : this.host.handled)
        {
            // Keeps only the requests addressed to the playlist manager and drops those sent to
            // the player.
            if (intent.getComponent().getClassName().equals(Audio51949_PlaylistManager.class.getName()))
            {
                actions.add(intent.getAction().substring(ACTION.length()));
            }
        }
        return actions;
    }

    private void saveOneTrackPlaylist(String url, String type) throws Exception
    {
        // Writes the saved playlist file that the screen loads on start, so the screen shows this
        // single track instead of expanding its own list.
        Playlist playlist = new Playlist.PlaylistExpander("Audio51949/playlist_414934_455241_51949", null)
                .expand(new String[] {url}, new String[] {"Live"}, new String[] {"On air"}, new String[] {type})
                .build();
        new Playlist.PlaylistStore(playlist).write(this.app, "Audio51949_playlist.json");
    }

    private static View row(Audio51949 screen, int position)
    {
        // The list is measured and laid out at 480 by 800 before every lookup, so that the view
        // holder for the requested position exists.
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rowTitles(Audio51949 screen)
    {
        List<String> titles = new ArrayList<String>();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
        {
            // Each row is reached through row(), which lays the list out again before every
            // lookup.
            titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses the row, picks "Track info" and waits for the info dialog. */
    private static Dialog chooseTrackInfo(Audio51949 screen, int position) throws Exception
    {
        // The row's context menu is built directly and never shown. Any entry whose title matches
        // the "Track info" string is then selected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        String label = screen.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (label.equals(item.getTitle().toString()))
            {
                screen.onContextItemSelected(item);
            }
        }
        // Waits for a showing dialog that has a title_text view, so a dialog shown earlier without
        // that view does not count.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Lets the background fetch finish and its result reach the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 500 times, 10 ms apart, for about five seconds in all. Each pass idles the
        // main looper so that onPostExecute can run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
