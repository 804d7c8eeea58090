/*
 * Runs an Android service that keeps an in-memory index of downloaded audio files in a CacheStore,
 * forwards the CacheStore calls to it, and drives three helper services by intent: a loader and a
 * saver for the index file, and a file downloader for audio URIs. Each helper reports back by
 * broadcast to an inner receiver registered in onCreate, which updates the index and sends an
 * app-level AudioCache broadcast. Loader and saver results are only accepted when their file name
 * matches loadingFileName or savingFileName. Switching index files runs requestFile, then a save
 * of the current file, then the saver receiver, then startLoad of the pending name. Status changes
 * reported by the current map are rebroadcast and passed to an optional outside listener.
 */
package com.mivorio.dev455241.app414934;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore method delegates to the current map. When cache is null, which onDestroy
 * causes, each one returns a neutral value (an empty item, "", false or NONE) or does nothing
 * instead of failing.
 */
public class AudioCacheService extends Service implements CacheStore 
{
    /**
     * Name of the index file whose contents are now in cache. It is empty until a loader LOADED
     * broadcast sets it, and requestFile uses that emptiness to load directly instead of saving
     * first.
     */
    private String loadedFileName = "";
    /**
     * Name of the index file whose load is in flight. startLoad uses it to skip a repeat request
     * for the same name, and the loader receiver only accepts broadcasts carrying it; any loader
     * outcome resets it to "".
     */
    private String loadingFileName;
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver; 
    /**
     * Name of the index file being saved. startSave uses it to skip a repeat save, and the saver
     * receiver matches broadcasts against it; it is reset to "" on every saver outcome and in
     * onCreate and onDestroy.
     */
    private String savingFileName;
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver; 
    /**
     * Index file asked for by requestFile while a different one is loaded. It is loaded once the
     * save of the current file ends in success, cancellation or error; "" means nothing is
     * waiting.
     */
    private String pendingFileName = "";    
    /**
     * Replaced wholesale by the map parcelled back from the loader, and set to null in onDestroy.
     * startSave casts it to AudioCacheMap to send it as a Parcelable, so only that type can be
     * stored here.
     */
    private CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    private FileDownloaderReceiver downloaderReceiver; 
    /**
     * Outside listener. It is kept on the service rather than on the map because the map is
     * swapped on every load; the forwarding listeners read this field each time they fire, so the
     * listener survives the swap.
     */
    private CacheStore.CacheListener listener;
    
    /**
     * From Android 13 (TIRAMISU) the three-argument overload with RECEIVER_NOT_EXPORTED is used,
     * so apps outside this one cannot deliver broadcasts to the receiver; older releases lack that
     * flag and get the plain overload.
     */
    static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Sends a snapshot of the index to AudioCacheSaver together with the target file name. Null or
     * empty names are skipped, and so is a null cache. A name equal to the save already running is
     * also skipped, so repeated save requests start only one saver run.
     */
    private void startSave(String fileName) 
    {
        if ((fileName != null) && (fileName.length() > 0) && (this.cache != null)) 
        {            
            if (!fileName.equals(this.savingFileName)) 
            {    
                Intent saveCacheService = new Intent(this, AudioCacheSaver.class);
                saveCacheService.putExtra("com.mivorio.dev455241.app414934.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
                saveCacheService.putExtra("com.mivorio.dev455241.app414934.extra.FILENAME", fileName);
                // Saving state is set before startService, so a result broadcast for this name
                // will match savingFileName in the saver receiver.
                this.saving = true;
                this.savingFileName = fileName;
                startService(saveCacheService);    
            }
        }
    }
    
    @Override
    final public CacheItem getItem(String fromUri) 
    {
        if (this.cache != null) 
        {            
            return this.cache.getItem(fromUri);
        } 
        else 
        {   
            return CacheItem.empty();
        }        
    }

    /**
     * startDownload creates this directory before each download, so it must name a path and not a
     * file.
     */
    @Override
    final public String getCacheDirectory() 
    {
        if (this.cache != null) 
        {
            return this.cache.getCacheDirectory();
        } 
        else 
        {
            return "";
        }        
    }

    /**
     * Only the field is set here. The map's own listener stays the forwarding wrapper, and that
     * wrapper calls this listener after broadcasting the change.
     */
    @Override
    final public void setListener(CacheStore.CacheListener listener) 
    {
        this.listener = listener;
    }
    
    /**
     * This and the setters below change the current map only; calls made while cache is null are
     * dropped silently.
     */
    @Override
    final public void setProgress(String fromUri, int progress) 
    {
        if (this.cache != null) 
        {
            this.cache.setProgress(fromUri, progress);
        }        
    }

    @Override
    final public void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheStatus status) 
    {
        if (this.cache != null) 
        {
            this.cache.setProgressWithStatus(fromUri, progress, status);
        }        
    }
    
    @Override
    final public void setStatus(String fromUri, CacheItem.CacheStatus status) 
    {
        if (this.cache != null) 
        {            
            this.cache.setStatus(fromUri, status);
        }        
    }

    @Override
    final public void setFilePath(String fromUri, String filePath) 
    {
        if (this.cache != null) 
        {
            this.cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    final public void setDownloaded(String fromUri, boolean downloaded)
    {
        if (this.cache != null) 
        {
            this.cache.setDownloaded(fromUri, downloaded);
        }        
    }

    /**
     * Returns true in two cases: the file is already on disk, which marks the item READY and sends
     * ALREADY_IN_CACHE, or a download was handed to FileDownloader. It returns false for a null or
     * empty URI, a null cache, or when CachePreferences reports the cache unavailable.
     */
    final public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay) 
    {
        if ((this.cache != null) && (fromUri != null))
        {
            if ((fromUri.length()) > 0)
            {
                // The on-disk shortcut applies only when overwrite is false. For example,
                // overwrite=true on an item that is already downloaded skips straight to a new
                // download.
                if ((!overwrite) && (this.cache.isDownloaded(fromUri))) 
                {
                    String filePath = this.cache.getFilePath(fromUri);                
                    File file = new File(filePath);
                    // The index can say "downloaded" while the file is gone from disk. In that
                    // case the code falls through and downloads again to a newly generated path.
                    if (file.exists())
                    {
                        this.cache.setStatus(fromUri, CacheItem.CacheStatus.READY);                    
                        Intent broadcast = new Intent();                
                        broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.TO_PATH", filePath);
                        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(broadcast);                
                        return true;
                    }
                }                
                if (CachePreferences.isCacheAvailable()) 
                {
                    // The item is QUEUED before the service starts. cancelDownload ignores QUEUED
                    // items, so a cancel only takes effect once the downloader has reported
                    // DOWNLOADING.
                    this.cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);      
                    File cacheDir = new File(this.cache.getCacheDirectory());
                    // The result of mkdirs is ignored; it also returns false when the directory
                    // already exists, which is the usual case.
                    cacheDir.mkdirs();
                    // The generated path is stored in the index before the downloader starts, so
                    // getFilePath and a later startDownload shortcut use the same path the
                    // downloader writes to.
                    String filePath = this.cache.generateFilePath(fromUri);
                    this.cache.setFilePath(fromUri, filePath);
                    Intent downloaderService = new Intent(this, FileDownloader.class);
                    downloaderService.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", fromUri);
                    downloaderService.putExtra("com.mivorio.dev455241.app414934.extra.TO_PATH", this.cache.getFilePath(fromUri));
                    downloaderService.putExtra("com.mivorio.dev455241.app414934.extra.ACCEPT_HEADER", "audio/*");
                    downloaderService.putExtra("com.mivorio.dev455241.app414934.extra.AUTOPLAY", autoPlay);
                    // The downloader always receives OVERWRITE false. The caller's overwrite flag
                    // only decides whether the on-disk shortcut above is skipped.
                    downloaderService.putExtra("com.mivorio.dev455241.app414934.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloaderService.putStringArrayListExtra("com.mivorio.dev455241.app414934.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloaderService);
                    return true;
                } 
            }
        }
        return false;
    }
    
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for loader and saver
     * failures and for downloader errors that arrive without a message.
     */
    final void broadcastError() 
    {
        Intent broadcast = new Intent();                
        broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FILE", "");
        sendBroadcast(broadcast);                
    }

    /**
     * The status travels as its enum name, so a receiver must turn it back with
     * CacheStatus.valueOf. FILE carries the source URI, not a local path.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheStatus status) 
    {
        Intent broadcast = new Intent();                
        broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FILE", fromUri);
        sendBroadcast(broadcast);                
    }

    @Override
    final public boolean contains(String fromUri)
    {
        if (this.cache != null) 
        {            
            return this.cache.contains(fromUri);
        }
        return false;
    }
    
    @Override
    final public boolean isDownloaded(String fromUri) 
    {
        if (this.cache != null) 
        {            
            return this.cache.isDownloaded(fromUri);
        }
        return false;
    }
    
    @Override
    final public CacheItem.CacheStatus getStatus(String fromUri)
    {
        if (this.cache != null) 
        {            
            return this.cache.getStatus(fromUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    @Override
    final public String getFilePath(String fromUri) 
    {
        if (this.cache != null) 
        {
            return this.cache.getFilePath(fromUri);
        } 
        else 
        {
            return "";
        }
    }

    @Override
    final public String getFileNameFor(String fromUri) 
    {
        if (this.cache != null) 
        {
            return this.cache.getFileNameFor(fromUri);
        } 
        else 
        {
            return "";
        }
    }

    /**
     * Only produces a path; nothing is stored. startDownload stores the result through setFilePath
     * itself.
     */
    @Override
    final public String generateFilePath(String fromUri)
    {
        if (this.cache != null) 
        {
            return this.cache.generateFilePath(fromUri);
        } 
        else 
        {            
            return "";
        }
    }
    
    ///////////////////////////////////////////////////////////
    // Load Cache

    final void startLoad(String fileName) 
    {
        // Asks AudioCacheLoader to read the named index file; the result comes back to
        // AudioCacheLoaderReceiver. A null or empty name, a null cache, or a name equal to the
        // load already in flight does nothing.
        if ((fileName != null) && (fileName.length() > 0) && (this.cache != null)) 
        {
            if (!fileName.equals(this.loadingFileName)) 
            {
                Intent loadCacheService = new Intent(this, AudioCacheLoader.class);
                loadCacheService.putExtra("com.mivorio.dev455241.app414934.extra.FILENAME", fileName);
                this.loading = true;
                this.loadingFileName = fileName;
                startService(loadCacheService);
                // If this name was the pending one, it is cleared here so the saver receiver will
                // not start the same load a second time.
                if (fileName.equals(this.pendingFileName)) 
                {
                    this.pendingFileName =  "";
                }
            }            
        }
    }

    /**
     * Example: with "a.dat" loaded, requesting "b.dat" sets pending to "b.dat" and saves "a.dat",
     * and the saver receiver then loads "b.dat". Requesting "a.dat" again only clears pending.
     * With nothing loaded the file is loaded at once. fileName must not be null, since length() is
     * called on it.
     */
    final public void requestFile(String fileName) 
    {
        if (fileName.length() > 0) 
        {
            if ((this.loadedFileName == null) || (this.loadedFileName.length() == 0))
            {
                startLoad(fileName);
            } 
            else 
            {
                // a different cache file is loaded: save it first, then load the requested one
                if (!fileName.equals(this.loadedFileName)) 
                {
                    this.pendingFileName = fileName;
                    startSave(this.loadedFileName);
                } 
                else 
                {
                    this.pendingFileName = "";
                }
            }
        }
    }
    
    /**
     * Receives the AudioCacheLoader results for the load started by startLoad. Broadcasts whose
     * FILENAME differs from loadingFileName are ignored, which drops results of loads that were
     * superseded or reset.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455241.app414934.AudioCacheLoader.broadcast.LOADED".equals(action)) 
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) 
                {
                    AudioCacheService.this.loadedFileName = fileName;
                    // The parcelled map replaces the old index entirely, and entries held only in
                    // the old map are lost. The new map carries no listener, so the forwarding
                    // listener is attached right after.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev455241.app414934.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingFileName)) 
                    {
                        AudioCacheService.this.pendingFileName = "";
                    }
                    AudioCacheService.this.cache.setListener(new CacheStore.CacheListener() 
                    {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
                        {
                            AudioCacheService.this.broadcastStatus(fromUri, status);
                            if (AudioCacheService.this.listener != null) 
                            {
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                            }                            
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // The in-flight name is cleared only after LOADED is broadcast. Clearing it
                    // lets a later startLoad of the same name run again instead of being taken as
                    // a duplicate.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } 
            else if ("com.mivorio.dev455241.app414934.AudioCacheLoader.broadcast.CANCELLED".equals(action)) 
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FILENAME");
                // After a cancelled load, cache and loadedFileName keep their previous values;
                // only the in-flight state is reset.
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) 
                {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }   
            } 
            else if ("com.mivorio.dev455241.app414934.AudioCacheLoader.broadcast.ERROR".equals(action)) 
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) 
                {
                    // A failed load also leaves the current index in place and reports only a
                    // generic error, without the file name.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }                
            }
        }
    }

    /**
     * A CANCEL is sent to FileDownloader only when the item is DOWNLOADING; QUEUED, READY and all
     * other statuses produce nothing. The status becomes CANCELLED later, when the downloader's
     * CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    final public void cancelDownload(String fromUri) 
    {
        if (this.cache != null) 
        {
            if ((fromUri != null) && (fromUri.length() > 0)) 
            {
                CacheItem.CacheStatus status = this.cache.getStatus(fromUri);
                if (status != CacheItem.CacheStatus.QUEUED) 
                {
                    if (status == CacheItem.CacheStatus.DOWNLOADING) 
                    {
                        // The intent is explicit: it carries the action, no data URI, and the
                        // FileDownloader component, and goes through startService so the running
                        // downloader receives it as a command.
                        Intent cancelDownload = new Intent("com.mivorio.dev455241.app414934.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class);
                        cancelDownload.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", fromUri);
                        startService(cancelDownload);
                    }
                }                
            }
        }        
    }

    /**
     * Returns true whenever the item is marked downloaded, even if its path is empty or the file
     * is already gone. It returns false if the item is not downloaded, the URI is null or empty,
     * the cache is null, or the cache is unavailable. Existing files are deleted asynchronously,
     * and the result arrives in the callback.
     */
    public final boolean deleteCachedFile(String fromUri) 
    {
        if ((this.cache != null) && 
            (fromUri != null) &&
            (fromUri.length() > 0) &&
            (CachePreferences.isCacheAvailable()))
        {
            if (this.cache.isDownloaded(fromUri))
            {
                String filePath = this.cache.getFilePath(fromUri);
                if ((filePath != null) && (filePath.length() > 0))
                {
                    File file = new File(filePath);
                    if (file.exists())
                    {
                        final String finalFilePath = filePath;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() 
                        {
                            @Override
                            public final void onDeleteFinished(boolean success) 
                            {
                                Intent broadcast;
                                if (success) 
                                {        
                                    // After a successful delete the item counts as not downloaded
                                    // but READY, so a later startDownload without overwrite
                                    // downloads it again instead of taking the shortcut.
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcast = new Intent();                                    
                                    broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.DELETED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", fromUri);
                                    broadcast.putExtra("com.mivorio.dev455241.app414934.extra.TO_PATH", finalFilePath);
                                } 
                                else 
                                {
                                    // The message comes from a string resource with the file path
                                    // formatted in; FILE holds the source URI, so a listener can
                                    // match the error to its item.
                                    String errorMessage = getString(R.string.unable_to_delete_file, finalFilePath);
                                    broadcast = new Intent();                                    
                                    broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.ERROR");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.mivorio.dev455241.app414934.extra.ERROR_MESSAGE", errorMessage);
                                    broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FILE", fromUri);
                                }
                                AudioCacheService.this.sendBroadcast(broadcast);
                            }
                        });      
                        // true is returned before the delete finishes; the caller learns the
                        // outcome only from the DELETED or ERROR broadcast.
                        task.execute(filePath);
                        return true;
                    }
                    else 
                    {
                        // The file is already missing, so the index is corrected at once, and no
                        // DELETED broadcast is sent for this case.
                        this.cache.setDownloaded(fromUri, false);
                        this.cache.setStatus(fromUri, CacheItem.CacheStatus.READY);                        
                    }                    
                }
                return true;
            }            
        } 
        return false;
    }
    
    /**
     * Shared by the loader and saver receivers. The broadcast holds only FILENAME, so a listener
     * cannot tell from it whether a load or a save was cancelled.
     */
    final void broadcastCancelled(String fileName) 
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        // Bound clients get a binder that wraps this instance, so they can call its public methods
        // such as requestFile or startDownload directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() 
    {
        // The field initializer has already made a map, so a new one is made here only when cache
        // is null or is the shared AudioCacheMap.EMPTY instance.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY))
        {
            this.cache = new AudioCacheMap();
        }
        // Every status change of the map is rebroadcast as STATUS_CHANGE and then passed to the
        // outside listener, if one is set. The loader receiver installs the same wrapper on each
        // newly loaded map.
        this.cache.setListener(new CacheStore.CacheListener() 
        {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
            {
                AudioCacheService.this.broadcastStatus(fromUri, status);
                if (AudioCacheService.this.listener != null) 
                {
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                }                            
            }
        });
        // Each receiver is registered only while its field is null. onDestroy nulls the fields
        // after unregistering, so a later onCreate registers them again and a receiver is never
        // registered twice.
        if (this.downloaderReceiver == null) 
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455241.app414934.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455241.app414934.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455241.app414934.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455241.app414934.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
            {
                registerLocalReceiver(this, this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) 
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455241.app414934.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455241.app414934.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455241.app414934.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                registerLocalReceiver(this, this.saverReceiver, filter);
                // The saver state starts cleared, so the first startSave is never taken as a
                // duplicate.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) 
        {        
            IntentFilter filter = new IntentFilter("com.mivorio.dev455241.app414934.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455241.app414934.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455241.app414934.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);       
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                registerLocalReceiver(this, this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered before cache is set to null. FileDownloaderReceiver reads cache
     * without a null check, so this order keeps it from running against a null map.
     */
    @Override
    public void onDestroy() 
    {
        if (this.downloaderReceiver != null) 
        {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) 
        {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            // savingFileName is cleared before the startSave below, so the final save is not
            // skipped even when a save of the same file was still running.
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) 
        {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // The loaded index is written back as the service ends; startSave needs cache to be
        // non-null, so this must come before the null assignment, and it does nothing if no file
        // was ever loaded.
        startSave(this.loadedFileName);
        if (this.cache != null)
        {
            this.cache.setListener(null);
        }
        // From here on, every CacheStore method returns its neutral value until the map is
        // recreated.
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // The intent and its action must both be non-null: action.equals is called without a
        // guard. The actions SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE map to startSave,
        // startLoad, startDownload and deleteCachedFile.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev455241.app414934.AudioCache.action.START"))
        {
            // nothing to do, the service is just started
        } 
        else if (action.equals("com.mivorio.dev455241.app414934.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0))
            {
                // A missing or empty FILENAME falls back to the same default index file name used
                // by LOAD_CACHE, so a save and a later load without names meet on one file.
                fileName = "com.mivorio.dev455241.app414934_cache.dat";
            }
            startSave(fileName);
        }         
        else if (action.equals("com.mivorio.dev455241.app414934.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0))
            {
                fileName = "com.mivorio.dev455241.app414934_cache.dat";
            }
            startLoad(fileName);
        }         
        else if (action.equals("com.mivorio.dev455241.app414934.AudioCache.action.SET_ITEM"))
        {
            // not handled
        }         
        else if (action.equals("com.mivorio.dev455241.app414934.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455241.app414934.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev455241.app414934.extra.AUTOPLAY", false);
            // The boolean result is dropped; callers using this intent learn the outcome only
            // through the ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED or ERROR broadcasts.
            startDownload(fromUri, overwrite, autoPlay);
        }         
        else if (action.equals("com.mivorio.dev455241.app414934.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }         
        // START_NOT_STICKY means that if the system kills the process, the service is not
        // restarted to redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) 
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }
    
    /**
     * Receives AudioCacheSaver results. SAVED, CANCELLED and ERROR all end the same way: the
     * saving state is cleared and any pending index file is loaded, so a requestFile switch goes
     * ahead even if saving the old file failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455241.app414934.AudioCacheSaver.broadcast.SAVED".equals(action)) 
            {            
                String fileName = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FILENAME");
                // Only the save started last is accepted; a broadcast for any other name leaves
                // the saving state and pending name untouched.
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) 
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null) 
                    {
                        if (AudioCacheService.this.pendingFileName.length() > 0) 
                        {
                            // startLoad can skip the pending name when it equals the load in
                            // flight, and pending is cleared either way, so a pending request is
                            // attempted only once.
                            AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                            AudioCacheService.this.pendingFileName = "";
                        }
                    }
                }                
            } 
            else if ("com.mivorio.dev455241.app414934.AudioCacheSaver.broadcast.CANCELLED".equals(action)) 
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) 
                {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null) 
                    {
                        if (AudioCacheService.this.pendingFileName.length() > 0) 
                        {
                            AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                            AudioCacheService.this.pendingFileName = "";
                        }
                    }
                }
            } 
            else if ("com.mivorio.dev455241.app414934.AudioCacheSaver.broadcast.ERROR".equals(action)) 
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) 
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null) 
                    {
                        if (AudioCacheService.this.pendingFileName.length() > 0) 
                        {
                            AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                            AudioCacheService.this.pendingFileName = "";
                        }
                    }                    
                }                
            }
        }
    }
    
    /**
     * Receives FileDownloader progress and results. URIs missing from the current map are ignored;
     * for example, after another index file has been loaded, broadcasts for downloads started
     * under the old map change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455241.app414934.FileDownloader.broadcast.DOWNLOADING".equals(action)) 
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) 
                {
                    if (AudioCacheService.this.cache.contains(fromUri))
                    {
                        String finalPath = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        Intent broadcast = new Intent();                
                        broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.TO_PATH", finalPath);
                        AudioCacheService.this.sendBroadcast(broadcast);                
                    }
                }                
            }             
            // This is a separate if rather than else-if; the action strings differ, so at most one
            // branch of the chain still runs for any broadcast.
            if ("com.mivorio.dev455241.app414934.FileDownloader.broadcast.DOWNLOADED".equals(action)) 
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) 
                {
                    if (AudioCacheService.this.cache.contains(fromUri))
                    {
                        String finalPath = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.TO_PATH");
                        // The item is marked downloaded before its status changes, so
                        // startDownload without overwrite can take the on-disk shortcut from now
                        // on. AUTOPLAY is passed through from the download request.
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev455241.app414934.extra.AUTOPLAY", false);
                        Intent broadcast = new Intent();                
                        broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.TO_PATH", finalPath);
                        broadcast.putExtra("com.mivorio.dev455241.app414934.extra.AUTOPLAY", autoPlay);
                        AudioCacheService.this.sendBroadcast(broadcast);                
                    }
                }                
            }             
            else if ("com.mivorio.dev455241.app414934.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) 
                {                    
                    if (AudioCacheService.this.cache.contains(fromUri))
                    {
                        // A cancelled download only changes the item's status; there is no
                        // separate app broadcast beyond the status change.
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                }                
            }             
            else if ("com.mivorio.dev455241.app414934.FileDownloader.broadcast.ERROR".equals(action)) 
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) 
                {                    
                    if (AudioCacheService.this.cache.contains(fromUri))
                    {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev455241.app414934.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded with the URI when present;
                        // otherwise the generic error is sent, which carries neither message nor
                        // URI.
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            Intent broadcast = new Intent();                
                            broadcast.setAction("com.mivorio.dev455241.app414934.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev455241.app414934.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.mivorio.dev455241.app414934.extra.FILE", fromUri);
                            AudioCacheService.this.sendBroadcast(broadcast);                
                        }                        
                        else
                        {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                }                
            }
        }
    }
}
