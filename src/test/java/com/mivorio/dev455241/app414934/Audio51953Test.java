package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Audio51953Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private ActivityController<Audio51953> controller;
    private Audio51953 activity;

    @Before
    public void setUp() {
        // The host's part: Robolectric's MediaPlayer plays nothing and must be told about data sources.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(new Intent("com.mivorio.dev455241.app414934.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
        controller = Robolectric.buildActivity(Audio51953.class).setup();
        activity = controller.get();
        pump();
    }

    /** Binding a service of this class connects to one real instance of it. */
    private void bindable(Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs every service started so far, in order, and the main looper between them. */
    private void pump() {
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the bind intents too: the cache's has no action, the player's no track
            if (next.getAction() == null || next.getAction().endsWith(".audio.action.START")
                    && !next.hasExtra("com.mivorio.dev455241.app414934.extra.TRACK_INDEX")) {
                continue;
            }
            try {
                Service service = service(next.getComponent().getClassName());
                if (service instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, next);
                } else {
                    service.onStartCommand(next, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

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
        assertTrue(app.getFileStreamPath("Audio51953_playlist.json").exists());
    }
}
