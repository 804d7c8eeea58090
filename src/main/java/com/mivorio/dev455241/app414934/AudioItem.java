/*
 * Describes a playable track by its URL, title, description, optional artist, album and year tags,
 * and a Source. The Source decides how the track is played and whether it can be downloaded. The
 * nested enum maps the track-type strings to constants, and the predicates group them: REMOTE is
 * both downloadable and URL based, while STREAM is only URL based. Items compare by URL and title,
 * and are flattened into a Parcel in a fixed field order that CREATOR reads back in the same
 * order.
 */
package com.mivorio.dev455241.app414934;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from (source), what it is called and the tags known for
 * it. Parcelable, so it can travel in a bundle or an intent.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. The track-type strings of the resource arrays are the lower-case
     * names: "asset", "remote", "stream" and "playlist" (a list to expand).
     */
    enum Source
    {
        ASSET, REMOTE, STREAM, PLAYLIST;

        boolean isLiveStream()
        {
            return this == STREAM;
        }

        static Source fromType(String type)
        {
            for (Source source : values())
            {
                // Case-insensitive, so "Remote" and "remote" both give REMOTE. A null or unknown
                // type matches nothing and falls through to ASSET.
                if (source.name().equalsIgnoreCase(type))
                {
                    return source;
                }
            }
            return ASSET;
        }
    }

    /**
     * One shared instance with empty strings and the ASSET source. Every caller gets the same
     * object, so changing its fields changes it for all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    String url, title, desc, artist, album, year;
    Source source;

    AudioItem(String url, String title, String desc, Source source)
    {
        this.url = url;
        this.title = title;
        this.desc = desc;
        this.source = source;
    }

    /** The shared "no track" item. */
    static AudioItem empty()
    {
        return EMPTY;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // Two nulls are not the same track: a null first argument gives false.
        return a != null && a.isSameAs(b);
    }

    /** Same URL and title. */
    boolean isSameAs(AudioItem other)
    {
        // Description, tags and source are ignored, so a URL with the same title but new tags
        // still counts as the same track.
        return other != null && equal(url, other.url) && equal(title, other.title);
    }

    private static boolean equal(String a, String b)
    {
        // Treats two nulls as equal.
        return a == null ? b == null : a.equals(b);
    }

    /** Remote files can be downloaded; assets are already here and streams never end. */
    boolean isDownloadable()
    {
        return source == Source.REMOTE;
    }

    boolean isUrlBased()
    {
        return source == Source.REMOTE || source == Source.STREAM;
    }

    boolean isAssetBased()
    {
        return source == Source.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(title);
        out.writeString(desc);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source is written by name as the last of seven strings. createFromParcel must read
        // them in exactly this order.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so these three reads take url, title and
            // desc in the order they were written. The source is set only after the tags.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a constant, unlike fromType, which falls back
            // to ASSET.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
