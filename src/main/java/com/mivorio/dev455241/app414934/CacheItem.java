/*
 * A mutable holder for one track's cache state. Its defaults are NONE, progress 0, an empty path
 * and not downloaded.
 */
package com.mivorio.dev455241.app414934;

/**
 * The cache record of one track: its status, the stored progress, the local file path and whether
 * that file has been downloaded.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public String filePath = "";
    public boolean downloaded;

    /**
     * A neutral record, for a URI that has none.
     */
    public static CacheItem empty()
    {
        // A new object on each call, so a caller may change it without affecting any other.
        return new CacheItem();
    }
}
