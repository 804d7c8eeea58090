/*
 * An IntentService that downloads one file per queued intent. onHandleIntent records the current
 * URI, and download streams the response into a ".part" file that is renamed onto the target only
 * afterwards. onStartCommand runs on the main thread as intents arrive and can raise the cancel
 * flag for the URI in progress; the copy loop on the worker thread checks that flag between reads.
 * Both threads update the shared fields under the service's lock. The outcome is broadcast as an
 * action suffix with FROM_URI, and DOWNLOADED also carries TO_PATH and AUTOPLAY.
 */
package com.mivorio.dev455241.app414934;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over http(s) to TO_PATH, one download at a time, and broadcasts DOWNLOADING
 * when the transfer starts, then DOWNLOADED, CANCELLED or ERROR. The file appears at TO_PATH only
 * when complete; a file already there is kept, and reported DOWNLOADED, unless OVERWRITE is set. A
 * CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.mivorio.dev455241.app414934.extra.";
    private static final String BROADCAST = "com.mivorio.dev455241.app414934.FileDownloader.broadcast.";

    /**
     * The URI being downloaded, or null between downloads. Cancel requests are compared against
     * it.
     */
    private volatile String downloadingUri;
    /**
     * Volatile, so the copy loop, which reads it without the lock, sees a cancel raised on the
     * main thread.
     */
    private volatile boolean cancelRequested;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is seen here, on arrival, since in the queue it would wait behind the download
        // it cancels.
        if ((intent != null) && "com.mivorio.dev455241.app414934.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            synchronized (this)
            {
                // A cancel for any other URI, or one sent with no download running, is ignored. It
                // does not remove a queued download of that URI.
                if ((fromUri != null) && fromUri.equals(this.downloadingUri))
                {
                    this.cancelRequested = true;
                }
            }
        }
        // The cancel intent is still queued; onHandleIntent drops it because it carries an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only intents without an action are downloads.
        if ((intent == null) || (intent.getAction() != null))
        {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File target = new File(toPath);
        // When the target already exists and OVERWRITE is not set, nothing is fetched and
        // DOWNLOADED is broadcast at once.
        if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists())
        {
            // The ".part" name keeps an incomplete file away from toPath; for example, "a.mp3" is
            // written as "a.mp3.part".
            File part = new File(toPath + ".part");
            synchronized (this)
            {
                this.downloadingUri = fromUri;
                // The flag is reset for each download, so a cancel aimed at an earlier one does
                // not carry over.
                this.cancelRequested = false;
            }
            String error = download(fromUri, toPath, part, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"));
            boolean cancelled;
            synchronized (this)
            {
                this.downloadingUri = null;
                // Cleared and read together under the lock, so a cancel arriving after this point
                // finds no download and is ignored.
                cancelled = this.cancelRequested;
            }
            // The rename is skipped on a cancel or an error. A failed rename becomes the error
            // message.
            if (!cancelled && (error == null) && !part.renameTo(target))
            {
                error = getString(R.string.download_not_saved, toPath);
            }
            // Removes whatever is left of the part file: nothing after a rename, the partial data
            // after a cancel or an error.
            part.delete();
            // A cancel takes precedence over any error, so a cancelled download never sends ERROR.
            if (cancelled)
            {
                sendBroadcast(broadcast("CANCELLED", fromUri));
                return;
            }
            if (error != null)
            {
                Intent broadcast = broadcast("ERROR", fromUri);
                broadcast.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, fromUri, error));
                sendBroadcast(broadcast);
                return;
            }
        }
        Intent broadcast = broadcast("DOWNLOADED", fromUri);
        broadcast.putExtra(EXTRA + "TO_PATH", toPath);
        // AUTOPLAY is passed through unchanged for receivers that start playback.
        broadcast.putExtra(EXTRA + "AUTOPLAY", autoPlay);
        sendBroadcast(broadcast);
    }

    private Intent broadcast(String result, String fromUri)
    {
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
        return broadcast;
    }

    /**
     * Writes what fromUri serves to part, the file being made for toPath, until done or cancelled.
     * Returns null, or why it failed.
     */
    private String download(String fromUri, String toPath, File part, String accept, ArrayList<String> refusedTypes)
    {
        HttpURLConnection connection = null;
        try
        {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // A URL that does not open an HTTP connection is refused before anything is requested.
            if (!(urlConnection instanceof HttpURLConnection))
            {
                return getString(R.string.download_not_http);
            }
            connection = (HttpURLConnection) urlConnection;
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200 fails, including other 2xx codes, with a reason such as "404 Not
            // Found".
            if (code != HttpURLConnection.HTTP_OK)
            {
                return code + " " + connection.getResponseMessage();
            }
            String type = connection.getContentType();
            // Parameters are cut off and the type is lower-cased, so "Text/HTML; charset=UTF-8"
            // gives "text/html". Refused types must be listed in that form.
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if ((refusedTypes != null) && refusedTypes.contains(type))
            {
                return getString(R.string.download_refused_type, type);
            }
            // DOWNLOADING is sent only once the response is accepted, just before the body is
            // read.
            Intent downloading = broadcast("DOWNLOADING", fromUri);
            downloading.putExtra(EXTRA + "TO_PATH", toPath);
            sendBroadcast(downloading);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel flag is checked before each read, so a cancel takes effect after at
                // most one more 16384-byte block. A read that blocks still delays it.
                while (!this.cancelRequested && ((count = in.read(buffer)) != -1))
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // Also null after a cancel; the caller tells the two apart by the flag.
            return null;
        }
        catch (IOException e)
        {
            // Network and file errors become the exception's text, which the caller places in the
            // ERROR message.
            return e.toString();
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every return path, including the early ones.
                connection.disconnect();
            }
        }
    }
}
