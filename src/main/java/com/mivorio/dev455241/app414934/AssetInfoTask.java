/*
 * Reads the title, artist, album and year tags of one asset with MediaMetadataRetriever, off the
 * main thread, as a TrackInfoTask. The caller opens the AssetFileDescriptor and passes it to
 * execute. doInBackground reads the tags and returns them as a TrackInfo, or returns null when the
 * retriever throws. Whatever happens, it then releases the retriever and closes the descriptor, so
 * the caller must not reuse or close that descriptor itself.
 */
package com.mivorio.dev455241.app414934;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file; the result is a TrackInfo, or null. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    AssetInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // Only the first descriptor is read, and only within its start offset and length, so
            // the retriever sees just this asset's bytes inside the file the descriptor belongs
            // to.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            MetadataTask.release(retriever);
            try
            {
                files[0].close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so other code can read tags from a retriever it set up itself; any tag the file does
     * not carry is left null in the returned TrackInfo.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
