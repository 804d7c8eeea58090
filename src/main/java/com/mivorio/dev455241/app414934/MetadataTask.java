/*
 * Background task that opens the URL passed as its first argument in a MediaMetadataRetriever and
 * hands the retriever to AssetInfoTask.readTags for the result. Any RuntimeException, such as a
 * source that cannot be opened, yields null instead. The retriever is released on every path.
 */
package com.mivorio.dev455241.app414934;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file by its URL; the result is a TrackInfo, or null. */
class MetadataTask extends TrackInfoTask<String>
{
    MetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // An empty header map sends the request with no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            release(retriever);
        }
    }

    /**
     * Release failures are swallowed, so the finally block in doInBackground never replaces the
     * result with an exception.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            // Nothing left to free
        }
    }
}
