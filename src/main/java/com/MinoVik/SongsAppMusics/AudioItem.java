package com.MinoVik.SongsAppMusics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Asset tracks name a file in the playlist's asset folder; the others
 * name a URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The values of the *_track_types arrays: an asset in the playlist's folder, a remote file,
     * a live stream.
     */
    public enum TrackType {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads an array value such as "asset"; anything unknown is a remote file. */
        public static TrackType parse(String value) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(value != null ? value.trim() : "")) {
                    return type;
                }
            }
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** An asset's name means nothing outside the app, so only URLs are shared. */
    public boolean hasShareableUrl() {
        return !isAsset() && url != null && url.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
