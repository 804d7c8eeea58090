/*
 * Tests AudioCacheService on its own, without an activity. Robolectric only records started
 * services, so the helpers take the next started intent, check its class, build that service and
 * call onHandleIntent directly. They then idle the main looper so results posted back are
 * delivered before the broadcasts are read. Downloads go to a local HttpServer. The cache map is
 * written by AudioCacheSaver when the service is destroyed, and read back by AudioCacheLoader
 * after requestFile.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the extras the cache broadcasts carry, such as TO_PATH, FILE and ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.mivorio.dev455241.app414934.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The service that AudioCacheService started last, which must be of the given class.
     */
    private Intent nextStarted(Class<?> type)
    {
        // getNextStartedService consumes the intent, so each call sees the next one started;
        // asserting the class catches a different service being started first.
        Intent intent = shadowOf(this.app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runLoader()
    {
        Intent intent = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runDownloader()
    {
        Intent intent = nextStarted(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast()
    {
        List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
        // Broadcasts are kept in send order, so the last element is the newest.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void downloadedTrackAnswersAlreadyInCache() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            // Four bytes, matching the content length of 4 sent just before.
            exchange.getResponseBody().write("ID3x".getBytes());
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        try
        {
            assertTrue(service.startDownload(uri, false, false));
            runDownloader();
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));

            // A second request with the third argument true, once the file is present, answers
            // with ALREADY_IN_CACHE and the stored path instead of downloading again.
            assertTrue(service.startDownload(uri, false, true));
            Intent answer = lastBroadcast();
            assertEquals("com.mivorio.dev455241.app414934.AudioCache.broadcast.ALREADY_IN_CACHE", answer.getAction());
            assertEquals(service.getFilePath(uri), answer.getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(new File(service.getFilePath(uri)).exists());
        }
        finally
        {
            // Removes the downloaded file so later runs do not find it.
            new File(service.getFilePath(uri)).delete();
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadIsReportedWithItsMessageAndUri() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No context is registered, so the server answers every path with 404, which the error
        // message must contain.
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        try
        {
            assertTrue(service.startDownload(uri, false, false));
            runDownloader();
        }
        finally
        {
            server.stop(0);
        }
        Intent error = lastBroadcast();
        assertEquals("com.mivorio.dev455241.app414934.AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void mapIsSavedWhenServiceEndsAndLoadedNextTime()
    {
        String uri = "http://example.com/track.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // The loader must run before the map is used; the entry is set after loading so it is part
        // of what the saver writes.
        first.get().requestFile("Test_cache.dat");
        runLoader();
        first.get().setFilePath(uri, "/cache/track.mp3");
        first.get().setDownloaded(uri, true);
        // Destroying the service starts AudioCacheSaver, which is run by hand because started
        // services do not run on their own here.
        first.destroy();
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new service starts with an empty map until requestFile and the loader read the saved
        // file.
        assertFalse(second.contains(uri));
        second.requestFile("Test_cache.dat");
        runLoader();
        assertTrue(second.isDownloaded(uri));
        assertEquals("/cache/track.mp3", second.getFilePath(uri));
    }

    @Test
    public void deleteCachedFileDeletesTheFile() throws Exception
    {
        // Deletion goes through an AsyncTask, so it is made to run inline; idling the looper then
        // delivers its result and the DELETED broadcast.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = "http://example.com/delete-me.mp3";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        File file = new File(service.generateFilePath(uri));
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so either outcome is accepted.
        assertTrue(file.createNewFile() || file.exists());
        service.setFilePath(uri, file.getPath());
        service.setDownloaded(uri, true);

        assertTrue(service.deleteCachedFile(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals("com.mivorio.dev455241.app414934.AudioCache.broadcast.DELETED", lastBroadcast().getAction());
    }
}
