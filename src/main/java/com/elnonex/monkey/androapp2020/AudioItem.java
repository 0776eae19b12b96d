package com.elnonex.monkey.androapp2020;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is a path relative to the playlist's audioFolder; the
 * other kinds hold an http address. album, artist and shoutcast start empty and are filled from
 * the track's metadata or its stream's status.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. The Audio618289_track_types array names these constants.
     */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM, M3U_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An entry of this kind is not a track: the builder fetches it and puts the tracks it
         * lists in its place.
         */
        public boolean isExpandable() {
            return this == M3U_PLAYLIST;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String shoutcast;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that matches no track: its uri is empty and it has no type.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", null);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    /**
     * Only a remote file has an end, so only it can be saved to the cache.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * The form two spellings of one address share: trimmed, percent escapes decoded and no
     * trailing slash. null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = Uri.decode(uri.trim());
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Null-safe equals: two nulls are the same, a null and an item are not.
     */
    public static boolean isSame(AudioItem lhs, AudioItem rhs) {
        return ObjectUtils.equal(lhs, rhs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(shoutcast, other.shoutcast)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(shoutcast);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.shoutcast = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
