package com.bravenix.degung.terbaik.terlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Album, artist and year are read by the screens and carried in the
 * parcel; nothing sets them, so they stay null.
 */
public class AudioItem implements Parcelable
{
    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = (type != null) ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    public AudioItem(String title, String description, String uri, TrackType type)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * @return a placeholder that is the same as no item
     */
    public static AudioItem empty()
    {
        return new AudioItem(null, null, null, null);
    }

    /**
     * @return true if a is an item and the same track as b
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    static boolean isWebUrl(String uri)
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE;
    }

    /**
     * @return true if the uri is a web URL, which can go into a shared text
     */
    public boolean isUrl()
    {
        return isWebUrl(uri);
    }

    /**
     * @return true if other is the same track: same uri and type
     */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString((type != null) ? type.name() : null);
    }
}
