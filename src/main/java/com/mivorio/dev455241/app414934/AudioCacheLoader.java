/*
 * Runs on the IntentService worker thread, one intent at a time. It takes a file name from the
 * intent, reads that app file whole through AtomicFile, rebuilds an AudioCacheMap with fromBytes,
 * and replies with a broadcast. The reply always carries the same file name, so a receiver can
 * match it to its request.
 */
package com.mivorio.dev455241.app414934;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app's file of the given name and broadcasts LOADED with it, or
 * ERROR, each with that name. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FILENAME");
        // The reply starts as ERROR and becomes LOADED only after a map has been built, so any
        // failure on the way leaves ERROR in place.
        Intent broadcast = new Intent("com.mivorio.dev455241.app414934.AudioCacheLoader.broadcast.ERROR");
        try
        {
            AudioCacheMap map;
            try
            {
                // A truncated file ends in EOFException, which is an IOException, and an unknown
                // status name makes valueOf throw IllegalArgumentException; both reach the outer
                // catch.
                map = AudioCacheMap.fromBytes(new AtomicFile(getFileStreamPath(fileName)).readFully());
            }
            catch (FileNotFoundException e)
            {
                map = new AudioCacheMap();
            }
            broadcast = new Intent("com.mivorio.dev455241.app414934.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.mivorio.dev455241.app414934.extra.AUDIO_CACHE", map);
        }
        catch (IOException | IllegalArgumentException e)
        {
            // An unreadable file: the ERROR broadcast stands.
        }
        // Both outcomes get the default category and the file name, whichever action was chosen.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
