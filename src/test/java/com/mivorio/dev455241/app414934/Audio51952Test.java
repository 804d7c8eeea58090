package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio51952Test
{
    private static final String P = "com.mivorio.dev455241.app414934.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Hands each started service's intent to that service, as the system would, until none is left.
     * Robolectric lists bind intents among them: those (the cache service's without an action, the player's START without a track) are skipped.
     */
    private void runServices()
    {
        for (int i = 0; i < 100; i++)
        {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
            {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null ? name.equals(AudioCacheService.class.getName())
                    : intent.getAction().equals(P + "audio.action.START") && !intent.hasExtra(P + "extra.TRACK_INDEX"))
            {
                continue;
            }
            if (name.equals(AudioService.class.getName()))
            {
                player.onStartCommand(intent, 0, i);
            }
            else if (name.equals(AudioCacheService.class.getName()))
            {
                cache.onStartCommand(intent, 0, i);
            }
            else if (name.equals(Audio51952_PlaylistManager.class.getName()))
            {
                Robolectric.buildService(Audio51952_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            else if (name.equals(FileDownloader.class.getName()))
            {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheLoader.class.getName()))
            {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheSaver.class.getName()))
            {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            }
            else if (name.equals(SetRingtoneService.class.getName()))
            {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    private Audio51952 open()
    {
        ActivityController<Audio51952> controller = Robolectric.buildActivity(Audio51952.class).setup();
        runServices();
        return controller.get();
    }

    private static String rowTitle(Audio51952 screen, int position)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    @Test
    public void playlistIsExpandedByItsManagerAndShown()
    {
        Audio51952 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Chime", rowTitle(screen, 0));
        assertEquals("Bell", rowTitle(screen, 1));
    }
}
