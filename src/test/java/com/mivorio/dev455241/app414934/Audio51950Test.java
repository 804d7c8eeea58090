/*
 * Robolectric tests that drive the Audio51950 screen against the AudioService, SetRingtoneService
 * and Audio51950_PlaylistManager instances that Host provides. Each test opens the screen through
 * open(), acts on rows, buttons and menus, and then calls host.run() before it reads the service
 * or the views. The helpers share the host and service fields set in setUp. They also rely on the
 * list being laid out at 480x800, so that row views exist. Covered here: the launcher entry,
 * playback controls, saved shuffle and repeat modes, track info dialogs for assets and live
 * streams, alarm sound permissions, sharing, and refreshing the playlist.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio51950 with AudioService and its playlist manager, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class Audio51950Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService service;
    private SetRingtoneService ringtoneService;

    @Before
    public void setUp()
    {
        // Host is made fresh for the playlist manager before any service is fetched, so the
        // services below come from this host.
        host = new Host().fresh(Audio51950_PlaylistManager.class);
        // Here every source is a 2.5-second track, not the 30 seconds that Host gives
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        service = host.service(AudioService.class);
        ringtoneService = host.service(SetRingtoneService.class);
    }

    /**
     * A null state gives a plain setup, otherwise the activity is set up from that saved Bundle.
     * host.run() comes before the list is laid out. The measure and layout calls are needed
     * because findViewByPosition returns only views that the layout manager has created.
     */
    private ActivityController<Audio51950> open(Bundle state)
    {
        ActivityController<Audio51950> controller = Robolectric.buildActivity(Audio51950.class);
        controller = state == null ? controller.setup() : controller.setup(state);
        host.run();
        controller.get().recyclerView.measure(0, 0);
        controller.get().recyclerView.layout(0, 0, 480, 800);
        return controller;
    }

    private String text(Audio51950 activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playlistIsExpandedFromResourcesAndShownWhenOpenedFromTheLauncher()
    {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The dashboard row is found by the screen's class name in the dashboard_classes array, so
        // the test follows that array's order rather than a fixed index.
        int section = java.util.Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes))
                .indexOf(Audio51950.class.getName());
        ((ListView) dashboard.findViewById(R.id.list)).performItemClick(null, section, 0);
        assertEquals(Audio51950.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        Audio51950 activity = open(null).get();
        RecyclerView recycler = activity.recyclerView;

        assertEquals(3, recycler.getAdapter().getItemCount());
        View row = recycler.getLayoutManager().findViewByPosition(1);
        assertEquals("Middle tone", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        // The screen builds three rows from resources and writes them to Audio51950_playlist.json
        // in the app's files directory.
        assertTrue(app.getFileStreamPath("Audio51950_playlist.json").exists());
    }

    private View row(Audio51950 activity, int position)
    {
        return activity.recyclerView.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses a row and picks the context menu entry of the given group. */
    private void pickFromContextMenu(Audio51950 activity, int position, int group)
    {
        // The row fills a fresh ContextMenuBuilder just as a long-press would. The first item
        // whose group id matches is then handed to onContextItemSelected. If no item matches, the
        // test fails instead of silently doing nothing.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);

        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("No context menu entry of group " + group);
    }

    private Menu optionsMenu(Activity activity)
    {
        // Both onCreateOptionsMenu and onPrepareOptionsMenu run, so checked states set during
        // preparation are visible to the caller.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private Dialog awaitDialog(Audio51950 activity, int id) throws InterruptedException
    {
        // The dialog can appear only after background work, such as an HTTP fetch, so this polls
        // up to 500 times. Each pass idles the main looper and then sleeps 10 ms, giving roughly
        // five seconds before it fails.
        for (int i = 0; i < 500; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = shadowOf(activity).getDialogById(id);

            if (dialog != null && dialog.isShowing())
            {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Dialog " + id + " not shown");
    }

    @Test
    public void rowTapPlaysAndTheControlsFollowThePlayer()
    {
        Audio51950 activity = open(null).get();
        row(activity, 1).performClick();
        host.run();

        assertTrue(service.isPlaying());
        assertEquals("Middle tone", text(activity, R.id.track_title));
        // 2500 ms formatted as whole minutes and seconds gives "0:02".
        assertEquals("0:02", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(row(activity, 1).isActivated());

        activity.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged the bar (fromUser true). The service must
        // then seek to 1500 ms, and the current time must read "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(activity, R.id.time_current));

        activity.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Middle tone", service.getTitle());

        activity.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("High tone", text(activity, R.id.track_title));
        // Two presses of prev from "High tone" step back through "Middle tone" to "Low tone".
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Low tone", service.getCurrentItem().title);

        // Stop comes from the options menu, not a button, and it leaves the play button visible
        // again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossRestarts()
    {
        ActivityController<Audio51950> controller = open(null);
        Audio51950 activity = controller.get();
        // One click on the repeat indicator from the starting state gives ONE_TRACK. The screen is
        // then destroyed, so the modes must come back from stored state, not from the activity.
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        controller.pause().stop().destroy();
        host.run();

        activity = open(null).get();
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // Menu choices must override the saved modes, and a re-prepared menu must show the new
        // checks.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server answers only /7.html on its port, and the dialog's status text comes from
        // that body. The assertions read the first field as listeners (12), the fifth as unique
        // listeners (9), the sixth as bitrate (128) and the last as the song title.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Station song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            // The saved playlist that the manager loads holds a stream served here
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // The playlist is written before the screen opens, so the manager loads these two
            // tracks instead of expanding its own three.
            Playlist saved = new Playlist.PlaylistExpander("Audio51950/playlist_414934_455241_51950", null)
                    .expand(new String[]{"audio/Audio51950_low.wav", stream}, new String[]{"Low tone", "Radio"},
                            new String[]{"", ""}, new String[]{"asset", "stream"})
                    .build();
            new Playlist.PlaylistStore(saved).write(app, "Audio51950_playlist.json");

            Audio51950 activity = open(null).get();
            assertEquals(2, activity.recyclerView.getAdapter().getItemCount());
            // Group 6 on the stream row opens dialog 2. The dialog's title joins the track title
            // and the song with a blank line between them.
            pickFromContextMenu(activity, 1, 6);
            Dialog dialog = awaitDialog(activity, 2);

            // The platform line separator is replaced with "\n" so the comparison holds on any OS.
            assertEquals("Radio\n\nStation song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString()
                    .replace(System.getProperty("line.separator"), "\n"));
            String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("128 kbit/s"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnAssetAndTheListSurviveRecreation() throws Exception
    {
        ActivityController<Audio51950> controller = open(null);
        // For an asset row, the same dialog shows the title and description and hides the stream
        // status view.
        pickFromContextMenu(controller.get(), 0, 6);
        Dialog dialog = awaitDialog(controller.get(), 2);
        assertEquals("Low tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one-second tone at 330 Hz.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // After recreate, the dialog must still be showing with the same track, and the list must
        // again hold three rows.
        Audio51950 activity = controller.recreate().get();
        host.run();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void trackInfoStillLoadingIsRestoredBeforeThePlaylistLoads() throws Exception
    {
        ActivityController<Audio51950> controller = open(null);
        // This executor drops every AsyncTask, so the info request stays pending while the
        // activity is recreated. Runnable::run then makes tasks run inline on the calling thread
        // after recreation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pickFromContextMenu(controller.get(), 0, 6);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio51950 activity = controller.recreate().get();
        // Android brings the wait dialog (id 3) back before the playlist loads; Robolectric does not
        activity.showDialog(3);
        host.run();
        assertEquals("Low tone", ((TextView) awaitDialog(activity, 2).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void theBlinkOfAPausedTrackEndsWithTheScreen()
    {
        ActivityController<Audio51950> controller = open(null);
        // The track is paused before the screen goes away; the test then checks the paused time
        // view's visibility once the screen has ended.
        Audio51950 activity = controller.get();
        row(activity, 1).performClick();
        host.run();
        activity.findViewById(R.id.pause).performClick();
        host.run();
        View time = activity.findViewById(R.id.time_current);

        controller.pause().stop().destroy();
        // Visibility is sampled after destroy, and then 500 ms of main-looper time pass. The value
        // must not change, so no scheduled toggle may outlive the screen.
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void alarmSoundIsSetThroughTheWriteSettingsAndStoragePermissions()
    {
        // Mounted external storage is set up front, because the copy into MediaStore needs it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio51950 activity = open(null).get();

        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS set to errored, confirming the group 3 entry must send the user to
        // ACTION_MANAGE_WRITE_SETTINGS for a result instead of setting the sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pickFromContextMenu(activity, 0, 3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and the settings screen returns RESULT_OK, the next step is a
        // request for WRITE_EXTERNAL_STORAGE.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The output stream is registered on the ringtone service's resolver for the entry
        // ".../1", so the bytes written there land in copy.
        shadowOf(ringtoneService.getContentResolver()).registerOutputStream(uri, copy);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PERMISSION_GRANTED, which lets the service copy the track. It then sets
        // the default alarm URI and sends BROADCAST_RINGTONE_SET as its last broadcast.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.run();

        assertEquals(8044, copy.size());
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void shareFromTheContextMenuAndTheOptionsMenu()
    {
        Audio51950 activity = open(null).get();
        // The context entry shares the row it was opened on (row 2). The options-menu share
        // further down uses the track that is playing.
        pickFromContextMenu(activity, 2, Menu.FIRST + 3);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High tone", share.getStringExtra(Intent.EXTRA_TEXT));

        row(activity, 0).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Low tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithProgressOnTheRefreshItem()
    {
        Audio51950 activity = open(null).get();
        Menu menu = optionsMenu(activity);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The saved file is removed before refresh, so its reappearance shows that the refresh
        // wrote the playlist again.
        app.deleteFile("Audio51950_playlist.json");

        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the refresh item carries an action view as a progress indicator,
        // and it is cleared once the work is done.
        assertNotNull(refresh.getActionView());
        host.run();

        assertEquals(null, refresh.getActionView());
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath("Audio51950_playlist.json").exists());
    }

    @Test
    public void refreshWhileATrackPlaysKeepsThatTrackCurrent()
    {
        Audio51950 activity = open(null).get();
        row(activity, 1).performClick();
        host.run();

        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.refresh));
        host.run();
        // The list is laid out again because refresh rebuilds the adapter, and row views must
        // exist again before row() can find them.
        activity.recyclerView.layout(0, 0, 480, 800);

        // The playing track keeps index 1 through the refresh, so next still moves from "Middle
        // tone" to "High tone".
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(row(activity, 1).isActivated());
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("High tone", service.getTitle());
    }
}
