/*
 * Derives the cache settings from whether java.io.tmpdir can be written, with nothing stored.
 * Automatic caching follows that availability, and queued caching is always on.
 */
package com.mivorio.dev455241.app414934;

import java.io.File;

/**
 * Cache settings, read without a Context. The cache lives under java.io.tmpdir, which Android
 * points at the app's own cache directory.
 */
public class CachePreferences
{
    /**
     * Whether the cache folder's storage can be written, so that files can be downloaded and
     * deleted.
     */
    public static boolean isCacheAvailable()
    {
        // Checked on each call, so the answer follows the directory's current permissions.
        return new File(System.getProperty("java.io.tmpdir")).canWrite();
    }

    /**
     * Whether a track marked downloaded keeps that mark while its file exists.
     */
    public static boolean isAutoCache()
    {
        return isCacheAvailable();
    }

    /**
     * Whether a track left queued for download is downloaded when the list is synchronised.
     */
    public static boolean isQueuedCache()
    {
        return true;
    }
}
