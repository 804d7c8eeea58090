/*
 * Holds one CacheItem per track URI in a HashMap guarded by the object's own lock. Setters create
 * a record on first touch through itemFor, while reads of an unknown URI fall back to
 * CacheItem.empty() and add nothing. setStatus tells the listener only on a real change, and does
 * so after the lock is released. File names come from the URI's hash. toBytes and fromBytes share
 * one counted layout, used both by the Parcel form and by AudioCacheLoader's file.
 */
package com.mivorio.dev455241.app414934;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records of audio tracks, keyed by each track's URI. Downloaded files go to one cache
 * folder, named from their URI. The whole map travels as a Parcelable and is stored as the bytes
 * of toBytes. The one listener hears every status change.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * This comes from the java.io.tmpdir property when each map is made, so maps rebuilt by
     * fromBytes point at the same audio_cache folder while that property is unchanged.
     */
    private final String cacheDir = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    /**
     * The listener is not part of toBytes, so a map rebuilt from bytes or from a Parcel starts
     * with no listener.
     */
    private CacheStore.CacheListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * The record of fromUri, made when there is none yet.
     */
    private synchronized CacheItem itemFor(String fromUri)
    {
        CacheItem item = this.items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri)
    {
        // Unlike itemFor, a miss adds nothing here, so contains stays false for that URI.
        CacheItem item = this.items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory()
    {
        return this.cacheDir;
    }

    @Override
    public void setListener(CacheStore.CacheListener listener)
    {
        // The field is written without the lock; setStatus copies it to a local before it tests it
        // and calls it.
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress)
    {
        itemFor(fromUri).progress = progress;
    }

    @Override
    public void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheStatus status)
    {
        // The two steps take the lock separately, so another thread may see the new progress
        // before the new status.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = itemFor(fromUri);
            // Enum constants are single instances, so this is a plain status test: setting the
            // same status twice in a row notifies the listener at most once.
            changed = (item.status != status);
            item.status = status;
        }
        // The listener runs outside the lock, so its handler can call back into this map without
        // holding it.
        CacheStore.CacheListener listener = this.listener;
        if (changed && (listener != null))
        {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String fromUri, String filePath)
    {
        itemFor(fromUri).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded)
    {
        itemFor(fromUri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String fromUri)
    {
        // True once any setter has touched the URI, even when the values set match the empty
        // defaults.
        return this.items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri)
    {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri)
    {
        return getItem(fromUri).filePath;
    }

    /**
     * The URI's hash in hex, with the extension of the URI's path when it has a plain one.
     */
    @Override
    public String getFileNameFor(String fromUri)
    {
        String path = Uri.parse(fromUri).getPath();
        String extension = "";
        if (path != null)
        {
            int dot = path.lastIndexOf('.');
            // The dot must come after the last slash and be followed by one to five letters or
            // digits: /music/song.mp3 gives .mp3, while /a.b/track and /x.tar-gz give no
            // extension.
            if ((dot > path.lastIndexOf('/')) && path.substring(dot).matches("\\.[A-Za-z0-9]{1,5}"))
            {
                extension = path.substring(dot);
            }
        }
        // %08x pads to eight hex digits, and a negative hash prints in two's complement: a hash of
        // 255 gives 000000ff and a hash of -1 gives ffffffff.
        return String.format("%08x", fromUri.hashCode()) + extension;
    }

    @Override
    public String generateFilePath(String fromUri)
    {
        // This only builds the path; no file is made here and the map is not changed.
        return new File(this.cacheDir, getFileNameFor(fromUri)).getPath();
    }

    /**
     * The layout is an int count, then for each record the URI, the status name, the progress, the
     * file path and the downloaded flag. The strings use DataOutput's modified UTF-8, and an empty
     * map is just the four bytes of a zero count. The lock keeps the count equal to the entries
     * written.
     */
    synchronized byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
        }
        out.flush();
        return bytes.toByteArray();
    }

    static AudioCacheMap fromBytes(byte[] bytes) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        AudioCacheMap map = new AudioCacheMap();
        // Fields are read in exactly the order toBytes writes them, so changing one side needs the
        // other. A zero or negative count gives an empty map, and a repeated URI keeps its last
        // record.
        for (int count = in.readInt(); count > 0; --count)
        {
            CacheItem item = new CacheItem();
            String fromUri = in.readUTF();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            // Records go straight into items rather than through the setters, so no listener is
            // told.
            map.items.put(fromUri, item);
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try
        {
            // The Parcel holds one byte array, which createFromParcel reads back through
            // fromBytes.
            dest.writeByteArray(toBytes());
        }
        catch (IOException e)
        {
            // Writing to memory does not fail.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            try
            {
                // Bad bytes surface as IllegalStateException, and an unknown status name passes
                // through as IllegalArgumentException.
                return fromBytes(source.createByteArray());
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
