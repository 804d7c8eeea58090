/*
 * Runs on the IntentService worker thread. It takes a file name and an AudioCacheMap from the
 * intent extras and writes the map's bytes to that file in the app's private files directory
 * through AtomicFile. It then broadcasts the outcome, with the file name carried back so a
 * listener can tell which save finished; the name is null when it was missing.
 */
package com.mivorio.dev455241.app414934;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the app's file of the given name, and broadcasts SAVED
 * or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev455241.app414934.extra.AUDIO_CACHE");
        // Starts as ERROR, so a missing name, a missing map or a failed write all broadcast ERROR.
        // Only a finished write turns it into SAVED.
        String result = "ERROR";
        if ((fileName != null) && (map != null))
        {
            // The old file stays whole until the new one is complete.
            AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
            FileOutputStream out = null;
            try
            {
                out = file.startWrite();
                out.write(map.toBytes());
                file.finishWrite(out);
                result = "SAVED";
            }
            catch (IOException e)
            {
                // Discards the partly written new file, so readers keep seeing the previous
                // content.
                file.failWrite(out);
            }
        }
        // The action is the class's broadcast prefix plus the result, for example
        // "...AudioCacheSaver.broadcast.SAVED". The default category lets receivers whose filters
        // carry it match.
        Intent broadcast = new Intent("com.mivorio.dev455241.app414934.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
