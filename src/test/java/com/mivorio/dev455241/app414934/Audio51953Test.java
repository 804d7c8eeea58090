/*
 * Drives the Audio51953 activity end to end under Robolectric. setUp opens it through Host, and
 * each test then acts on the list, buttons, menus or dialogs. After acting, it calls host.run()
 * and checks the views, the AudioService or AudioCacheService instances Host hands out, the sent
 * broadcasts and the started intents. setUp makes AsyncTask work run inline, so loading and
 * lookups finish within the action that starts them unless a test swaps the executor. Two tests
 * point one playlist item at a local HttpServer on a free port, so stream status and downloads
 * stay on the machine.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import java.io.File;
import java.net.InetSocketAddress;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;


@RunWith(RobolectricTestRunner.class)
public class Audio51953Test {
    /**
     * The application shared with the activity; saved files, sent broadcasts and started services
     * are all read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityController<Audio51953> controller;
    private Audio51953 activity;

    @Before
    public void setUp() {
        // Runnable::run executes each AsyncTask on the thread that submits it, so AsyncTask work
        // completes synchronously; tests that need a task to stay pending override this again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
        controller = host.open(Audio51953.class);
        activity = controller.get();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * RecyclerView creates row views only during layout, so it is measured and laid out at 480 by
     * 800 first; getChildAt counts laid-out children, so a position works only while its row fits
     * in that area.
     */
    private String rowTitle(int position) {
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
        return ((TextView) list().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void playlistIsExpandedThroughItsManagerAndShown() {
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Morning tone", rowTitle(0));
        assertEquals("Night tone", rowTitle(2));
        // The expanded playlist is also written to the app's files under this name, which the
        // load-error test later corrupts.
        assertTrue(app.getFileStreamPath("Audio51953_playlist.json").exists());
    }
    @Test
    public void rowTapPlaysThroughAudioServiceAndControlsDriveIt() {
        AudioService audio = host.service(AudioService.class);
        // Called only for its layout side effect, so that child 1 exists to be clicked.
        rowTitle(0);
        list().getChildAt(1).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Evening tone", text(activity.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Each control click is followed by host.run() so the change reaches the service before it
        // is checked.
        activity.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(audio.isPaused());
        activity.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Night tone", audio.getTitle());
        activity.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Evening tone", audio.getTitle());
        // Stop is an options-menu item rather than a button; once stopped, the play button is
        // visible again in place of pause.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreRememberedForTheNextVisit() {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        AudioService audio = host.service(AudioService.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // The same AudioService object is checked after the activity is destroyed and a fresh one
        // built, so the new activity's menu must take the modes from that service.
        controller.pause().stop().destroy();
        host.run();

        activity = Robolectric.buildActivity(Audio51953.class).setup().get();
        host.run();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The options menu's check states are applied in onPrepareOptionsMenu, so it is called
        // before isChecked is read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    /** Selects the row's context menu entry of the given group, as a long-press would. */
    private void contextMenu(int position, int group) {
        // Lays the list out so the row exists, lets the row fill a fresh context menu, and
        // dispatches the first item with a matching group id to the activity as if chosen;
        // host.run() then settles the work it started.
        rowTitle(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        // Fails the test instead of silently doing nothing when the row offers no entry of that
        // group.
        throw new AssertionError("no context menu entry of group " + group);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private Dialog infoDialog() {
        // Takes the most recently shown dialog and asserts it is on screen, so after recreation it
        // proves the dialog was shown again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void trackInfoOfAnAssetTrackSurvivesRecreation() {
        contextMenu(0, 6);
        assertEquals("Morning tone", text(infoDialog().findViewById(R.id.title_text)));
        assertEquals("A half-second tone at 440 Hz.", text(infoDialog().findViewById(R.id.description_text)));

        // After recreate the row-0 info dialog must reappear with the same title, and the playlist
        // must still have its 3 rows.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals("Morning tone", text(infoDialog().findViewById(R.id.title_text)));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoStillLoadingIsRestoredBeforeThePlaylistLoads() {
        // A no-op executor drops the AsyncTask, so the info lookup started from the context menu
        // never finishes and is still pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, 6);
        // Restored before recreate so the restored activity's own loading runs inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        activity = controller.get();
        // Android brings the wait dialog (id 3) back before the playlist loads; Robolectric does not
        activity.showDialog(3);
        host.run();
        assertEquals("Morning tone", text(infoDialog().findViewById(R.id.title_text)));
    }

    @Test
    public void anUnreadableSavedPlaylistIsALoadErrorAndIsBuiltAgain() throws Exception {
        // A lone brace is not valid JSON, so reading the saved playlist must fail rather than
        // yield an empty list.
        java.nio.file.Files.write(app.getFileStreamPath("Audio51953_playlist.json").toPath(), "{".getBytes("UTF-8"));
        activity = Robolectric.buildActivity(Audio51953.class).setup().get();
        host.run();
        Intent notLoaded = null;
        // Keeps the last PLAYLIST_NOT_LOADED broadcast; its status must name ERROR_LOADING, and
        // the activity still ends up with all 3 rows by building the list again.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (Audio51953_PlaylistManager.broadcast_PLAYLIST_NOT_LOADED.equals(sent.getAction())) {
                notLoaded = sent;
            }
        }
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), notLoaded.getStringExtra(Audio51953_PlaylistManager.extra_STATUS));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served while the item's URL ends in /stream on the same host and port,
        // so the status text can come only from a request for that page.
        server.createContext("/7.html", exchange -> {
            // Per the assertions below, the first field shows as listeners, the fifth as unique
            // listeners, the sixth as bit rate and the last as the song title.
            byte[] body = "<html><body>12,1,30,100,9,128,Live song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Changes row 1's item in place through the adapter so it is treated as a live stream.
            AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(1);
            item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            item.source = AudioItem.Source.STREAM;
            contextMenu(1, 6);
        } finally {
            // Stopping after contextMenu is enough because the lookup ran inline inside it; the
            // dialog is read afterwards.
            server.stop(0);
        }
        // The dialog text uses the platform line separator, so the expected strings are built with
        // it instead of a literal newline.
        String newline = System.getProperty("line.separator");
        assertEquals("Evening tone" + newline + newline + "Live song", text(infoDialog().findViewById(R.id.title_text)));
        String status = text(infoDialog().findViewById(R.id.shoutcast_text));
        assertTrue(status, status.startsWith("Stream is online" + newline + "Listeners: 12 (9 unique)"));
        assertTrue(status, status.endsWith("Bit rate: 128 kbit/s"));
    }

    @Test
    public void notificationSoundAsksForSettingsAndStoragePermissionThenSetsIt() {
        // Storage is reported mounted and the write-settings app-op denied, so the flow starts by
        // asking for the settings permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(0, 2);
        // Confirms the dialog; idling the main looper runs the click's posted work, which starts
        // the settings screen for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowed before the result is delivered, so the activity goes on to request the storage
        // permission instead of asking again.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Granting it starts SetRingtoneService with the notification ringtone type and the row-0
        // item, whose url is its asset path.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                set.getIntExtra("com.mivorio.dev455241.app414934.SetRingtoneService.RINGTONE_TYPE", -1));
        AudioItem item = set.getParcelableExtra("com.mivorio.dev455241.app414934.SetRingtoneService.AUDIO_ITEM");
        assertEquals("audio/Audio51953_morning.wav", item.url);
    }

    @Test
    public void shareSendsTheTrackLabel() {
        contextMenu(1, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Evening tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinnerMeanwhile() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        Playlist before = host.service(AudioService.class).getPlaylist();
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the refresh runs, the menu item carries an action view as a spinner; host.run()
        // completes the refresh and the view is cleared.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertEquals(null, menu.findItem(R.id.refresh).getActionView());
        Playlist after = host.service(AudioService.class).getPlaylist();
        // A new Playlist object replaces the old one, but sameTracks shows its tracks are
        // unchanged.
        assertFalse(before == after);
        assertTrue(after.sameTracks(before));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void refreshWhileATrackPlaysKeepsThatTrackCurrent() {
        AudioService audio = host.service(AudioService.class);
        rowTitle(0);
        list().getChildAt(1).performClick();
        host.run();
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        host.run();
        // Laid out again because refresh rebuilds the rows; row 1 must stay current and activated,
        // and next must still move on from it.
        rowTitle(0);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(list().getChildAt(1).isActivated());
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Night tone", audio.getTitle());
    }
    @Test
    public void remoteTrackIsDownloadedAndDeletedThroughTheContextMenu() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Four bytes with a declared audio type are enough for the cache to store a file.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("RIFF".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        // Fetched before the download so the same instance is queried afterwards.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.wav";
        try {
            AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(1);
            item.url = url;
            item.source = AudioItem.Source.REMOTE;
            // The download runs inside contextMenu, so the server can stop right after; the later
            // group 19 entry must remove both the file and the downloaded flag.
            contextMenu(1, 12);
        } finally {
            server.stop(0);
        }
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(url));
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        contextMenu(1, 19);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }
}
