/*
 * Keeps one service instance per class in a map and registers the audio and cache services with
 * the shadow application, so any bind to them receives their onBind binder. run drains the main
 * looper and the queue of started-service intents. It skips the intents Robolectric records for
 * binds and dispatches the rest to onHandleIntent for IntentService subclasses, or to
 * onStartCommand otherwise. Call fresh before run for classes that must get a new instance per
 * intent.
 */
package com.mivorio.dev455241.app414934;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric as the app's host does what the system would: it binds the services that the audio
 * screens bind to one real instance each, hands every started service its intent, opens a screen
 * from the launcher, and tells the fake MediaPlayer, which plays nothing, about the data sources.
 */
final class Host {
    /**
     * Package prefix shared by action names and extra keys.
     */
    static final String P = "com.mivorio.dev455241.app414934.";

    final Application app = RuntimeEnvironment.getApplication();
    /** Every intent handed to a service, in order. */
    final List<Intent> handled = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Service classes whose intents each go to a newly built instance instead of the shared one in
     * services.
     */
    private final Set<Class<?>> fresh = new HashSet<>();

    Host() {
        // Every data source reports a 30000 ms duration and a 0 ms preparation delay, so the fake
        // player can prepare any source at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The player's bind intent carries the START action, so run tells it apart from a real
        // start only by its missing TRACK_INDEX extra.
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        // onBind runs once here, on the shared instance, and its binder is what every later bind
        // with this intent receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    /** Hands each intent of these services to a new instance, as Android starts one anew once it has stopped. */
    Host fresh(Class<?>... types) {
        fresh.addAll(Arrays.asList(types));
        return this;
    }

    /** Opens the screen from the launcher, as a tap on its entry does, and runs what it started. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        DashboardActivity launcher = Robolectric.setupActivity(DashboardActivity.class);
        // The entry is found by class name in the same array the launcher list is built from, so
        // its index is the list position.
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.dashboard_classes)).indexOf(screen.getName());
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, entry, entry);
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        run();
        return controller;
    }

    /** The one running instance of a service class, created on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(service(type.getName()));
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) {
        // computeIfAbsent builds and creates an instance only on first request, so binders and
        // later intents share one instance and its state.
        return services.computeIfAbsent(classFor(className),
                type -> Robolectric.buildService((Class<? extends Service>) type).create().get());
    }

    private static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A listed class name with no class behind it fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and every service intent started so far, in order, until none is left. */
    @SuppressWarnings("unchecked")
    void run() {
        Intent next;
        ShadowLooper.idleMainLooper();
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the bind intents too: the cache's has no action, the player's no track
            String type = next.getComponent().getClassName();
            if (next.getAction() == null ? type.equals(AudioCacheService.class.getName())
                    : next.getAction().equals(P + "audio.action.START") && !next.hasExtra(P + "extra.TRACK_INDEX")) {
                continue;
            }
            handled.add(next);
            // Fresh instances are built with the intent and created but never stored, so nothing
            // from earlier intents carries over.
            Service service = fresh.contains(classFor(type))
                    ? Robolectric.buildService((Class<? extends Service>) classFor(type), next).create().get()
                    : service(type);
            if (service instanceof IntentService) {
                try {
                    // onHandleIntent is protected, so it is called by reflection; it runs
                    // synchronously on the test thread, not on the service's worker thread.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, next);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else {
                // Every intent goes in with flags 0 and startId 1.
                service.onStartCommand(next, 0, 1);
            }
            // Idles again so work posted while handling, including new service starts, is queued
            // before the next poll.
            ShadowLooper.idleMainLooper();
        }
    }
}
