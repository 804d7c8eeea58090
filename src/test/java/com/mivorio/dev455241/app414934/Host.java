package com.mivorio.dev455241.app414934;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric as the app's host does what the system would: it binds the services that the audio
 * screens bind to one real instance each, hands every started service its intent, and tells the
 * fake MediaPlayer, which plays nothing, about the data sources.
 */
final class Host {
    static final String P = "com.mivorio.dev455241.app414934.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    /** The one running instance of a service class, created on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(service(type.getName()));
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) {
        return services.computeIfAbsent(classFor(className),
                type -> Robolectric.buildService((Class<? extends Service>) type).create().get());
    }

    private static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and every service intent started so far, in order, until none is left. */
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
            Service service = service(type);
            if (service instanceof IntentService) {
                try {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, next);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else {
                service.onStartCommand(next, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
