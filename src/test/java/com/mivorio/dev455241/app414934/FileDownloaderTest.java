/*
 * Runs the FileDownloader service against a local HTTP server on a free loopback port and reads
 * the outcome from the last broadcast the application sent. Each test builds a download intent
 * with the shared extras and calls onHandleIntent directly. It then checks the broadcast's action,
 * its extras and what is left on disk. For the cancel test, the slow endpoint and two latches hold
 * the download midway: the server signals after the first half, the test sends the cancel, then
 * releases the rest.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    /**
     * Prefix of every extra key the service reads and broadcasts; each key is this plus a name
     * such as FROM_URI.
     */
    private static final String EXTRA = "com.mivorio.dev455241.app414934.extra.";
    /**
     * Body of the track endpoint; the slow endpoint sends it twice, so it declares twice this
     * length.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Counted down by the slow endpoint once its first half is flushed, so the test cancels only
     * while the download is under way.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Released by the test after the cancel is sent; the slow endpoint waits on it for at most ten
     * seconds, then writes the second half either way.
     */
    private final CountDownLatch sendRest = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception
    {
        // Port 0 asks for any free port; the real port is read back into base after start, so runs
        // never depend on a fixed port.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/track.mp3", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        this.server.createContext("/page.html", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The declared length of 6 matches the six bytes written, so the exchange ends
            // normally and only the refused Content-Type decides the outcome.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        // Sends half the track, then waits until the test lets it send the rest.
        this.server.createContext("/slow.mp3", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length * 2);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO);
            body.flush();
            this.firstPartSent.countDown();
            try
            {
                this.sendRest.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // Keeps the interrupt flag and still writes the rest, so the exchange always
                // completes.
                Thread.currentThread().interrupt();
            }
            body.write(AUDIO);
            exchange.close();
        });
        // A null executor makes the server use its default one, which runs every exchange on the
        // server's own thread, so the slow request holds up any others until it ends.
        this.server.setExecutor(null);
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        this.server.stop(0);
    }

    /**
     * Builds the request: audio only, no overwrite, autoplay on, and text/html refused, so the
     * page endpoint must end in an error while the track endpoint succeeds.
     */
    private Intent download(String fromUri, File to)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "OVERWRITE", false);
        ArrayList<String> refused = new ArrayList<String>();
        refused.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused);
        return intent;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was broadcast, which fails the calling test.
     */
    private static Intent lastBroadcast()
    {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void downloadWritesTheFileAndEndsInDownloaded() throws Exception
    {
        File to = new File(this.folder.getRoot(), "track.mp3");
        // onHandleIntent runs on the test thread here, so the whole download has finished before
        // the broadcast is read.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download(this.base + "/track.mp3", to));

        Intent result = lastBroadcast();
        assertEquals("com.mivorio.dev455241.app414934.FileDownloader.broadcast.DOWNLOADED", result.getAction());
        assertEquals(to.getPath(), result.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(result.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(to.toPath())));
    }

    @Test
    public void refusedMimeTypeEndsInError()
    {
        File to = new File(this.folder.getRoot(), "page");
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download(this.base + "/page.html", to));

        Intent result = lastBroadcast();
        assertEquals("com.mivorio.dev455241.app414934.FileDownloader.broadcast.ERROR", result.getAction());
        assertEquals(this.base + "/page.html", result.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(result.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(to.exists());
    }

    @Test
    public void cancelEndsInCancelled() throws Exception
    {
        File to = new File(this.folder.getRoot(), "slow.mp3");
        String fromUri = this.base + "/slow.mp3";
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The download runs on its own thread because it blocks until the server sends the rest.
        // Meanwhile the cancel reaches the same instance through onStartCommand on the test
        // thread.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download(fromUri, to)));
        worker.start();
        assertTrue(this.firstPartSent.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent("com.mivorio.dev455241.app414934.FileDownloader.action.CANCEL", null,
                RuntimeEnvironment.getApplication(), FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", fromUri);
        // Delivered through onStartCommand while the first intent is still inside onHandleIntent,
        // so the cancel reaches the running download.
        downloader.onStartCommand(cancel, 0, 2);
        // Released only after the cancel, so the downloader still has bytes to read when it sees
        // the cancel.
        this.sendRest.countDown();
        // Waits at most ten seconds; a hung worker still lets the assertions below run and fail.
        worker.join(10000);

        Intent result = lastBroadcast();
        assertEquals("com.mivorio.dev455241.app414934.FileDownloader.broadcast.CANCELLED", result.getAction());
        assertEquals(fromUri, result.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(to.exists());
        // Neither the target nor its .part file may remain after a cancel.
        assertFalse(new File(to.getPath() + ".part").exists());
    }
}
