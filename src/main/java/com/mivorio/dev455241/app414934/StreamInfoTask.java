/*
 * Runs on the AsyncTask background thread and asks the stream's server for its SHOUTCAST status
 * page, using the same host and port as the stream URL. The page is parsed into listener counts,
 * bitrate and the current song. The base class hands the returned Object to its listener on the
 * main thread, so callers tell success from failure by the result's type.
 */
package com.mivorio.dev455241.app414934;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page (/7.html on the stream's server), whose body is
 * "current,status,peak,max,unique,bitrate,song title". The result is an ItemSelection, or the page
 * text when it cannot be parsed, or null when it cannot be fetched.
 */
class StreamInfoTask extends TrackInfoTask<String>
{
    StreamInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls)
    {
        String html = null;

        try
        {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                            .openConnection();
            // The status page is served to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each timeout is 10 seconds, so a silent server ends in an IOException instead of
            // holding the task forever.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            try
            {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;

                // Cancelling stops the read early, and the partial body is still decoded and
                // parsed below.
                while (!isCancelled() && (count = in.read(buffer)) > 0)
                {
                    body.write(buffer, 0, count);
                }
                in.close();
                // If the connection or the read throws, this line is never reached, and html stays
                // null.
                html = body.toString("UTF-8");
            }
            finally
            {
                connection.disconnect();
            }

            // Tags are stripped before splitting, and the limit of 7 keeps commas inside the song
            // title. For example, "<body>3,1,10,100,2,128,Song A, Live</body>" gives the title
            // "Song A, Live".
            String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
            // A page with exactly six fields gets an empty title.
            ItemSelection selection = new ItemSelection(fields.length > 6 ? fields[6].trim() : "");
            // The fields are read in page order: current listeners, status, peak, max, unique
            // listeners, bitrate.
            selection.currentListeners = Integer.parseInt(fields[0].trim());
            selection.streamingStatus = Integer.parseInt(fields[1].trim());
            selection.peakListeners = Integer.parseInt(fields[2].trim());
            selection.maxListeners = Integer.parseInt(fields[3].trim());
            selection.adjustedCurrentListeners = Integer.parseInt(fields[4].trim());
            selection.bitRate = Integer.parseInt(fields[5].trim());
            return selection;
        }
        catch (IOException e)
        {
            // On a network failure this returns html, which is still null because the body was
            // never read.
            return html;
        }
        catch (RuntimeException e)
        {
            // Too few or non-numeric fields: not a status page
            return html;
        }
    }
}
