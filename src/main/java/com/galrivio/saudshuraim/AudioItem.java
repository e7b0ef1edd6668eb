/*
 * A mutable track record. AudioService uses isAsset and isRemote to choose between the assets, a
 * cached file and the uri. Tracks are compared with isSameItem over uri, title and type, not with
 * equals. The parcel form writes the fields in a fixed order, and CREATOR must read them back in
 * that same order.
 */
package com.galrivio.saudshuraim;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a file on the device, a remote file, a live stream or
 * an episode taken from a feed. Parcelable, so it can be kept in a Bundle or sent in an intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as named in a playlist's track types array ("asset", "file", "url",
     * "stream", "feed"; case does not matter).
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, FEED;

        /**
         * A live stream has no end and no duration, so it is never downloaded.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * A feed entry is not played itself: its episodes become the tracks.
         */
        public boolean isFeed() {
            return this == FEED;
        }

        /**
         * An unknown or missing name is taken from the uri: remote for http(s), a file for an
         * absolute path, an asset otherwise.
         */
        public static TrackType fromName(String name, String uri) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) return type;
                }
            }
            if (isRemoteUri(uri)) return URL;
            if (uri != null && (uri.startsWith("/") || uri.startsWith("file:"))) return FILE;
            return ASSET;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String releaseDate;
    /**
     * In seconds; 0 when unknown.
     */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The "no item" value: it is the same item as no real track.
     */
    public static AudioItem empty() {
        // Two empty items compare as the same item, because only uri, title and type are compared.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    static boolean isRemoteUri(String uri) {
        // The prefix check is case-sensitive and ignores the track type, so a STREAM or FEED item
        // with an http(s) uri is remote too.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isRemote() {
        return isRemoteUri(uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    /**
     * Shipped with the app, as an asset.
     */
    public boolean isBundled() {
        return isAsset();
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /**
     * The same track: same uri, title and type (the description and dates may have been
     * refreshed).
     */
    public boolean isSameItem(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with null titles can match.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; null and an item never are.
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(releaseDate);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            // Java evaluates arguments left to right, so the two reads fill title and then
            // description, matching the write order.
            AudioItem item = new AudioItem(uri, in.readString(), in.readString(), null);
            String type = in.readString();
            // A null type stays null. An unknown name throws from valueOf.
            item.type = type == null ? null : TrackType.valueOf(type);
            item.artist = in.readString();
            item.album = in.readString();
            item.releaseDate = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
