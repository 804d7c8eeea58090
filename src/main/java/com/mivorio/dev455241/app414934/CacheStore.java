/*
 * Cache records keyed by track URI. Setters and queries cover each field: status, progress, file
 * path and the downloaded mark. The store also derives the file name and path under which a URI's
 * download sits in the cache directory. A listener registered through setListener hears each
 * status change along with the URI it belongs to.
 */
package com.mivorio.dev455241.app414934;

/**
 * Cache records of audio tracks, keyed by the track's URI: status, stored progress, the local file
 * path and whether that file is downloaded.
 */
public interface CacheStore
{
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheStore.CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileNameFor(String fromUri);

    String generateFilePath(String fromUri);

    /**
     * Told about every change of an item's status.
     */
    public interface CacheListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
