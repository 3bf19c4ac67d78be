package com.mivorio.dev679314.app844633;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is the track's address, or for a bundled track its file name
 * in the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the playlist's track type array.
     */
    public enum TrackType {
        /** a file bundled in the app's assets */
        ASSET,
        /** a file fetched over the network */
        FILE,
        /** a live stream */
        STREAM,
        /** a remote playlist whose tracks take its place when the playlist is expanded */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Its url is null, so matches() is false for it against any item, itself included; same()
     * treats it as equal only to itself, by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String url;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String title, String url, String description, TrackType type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    /**
     * The placeholder for "no track"; it matches no item.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /**
     * A remote track's address is worth sharing; a bundled file's name is not.
     */
    boolean shouldShareUrl() {
        // An empty address is not shared.
        return !isAsset() && url != null && url.length() > 0;
    }

    /**
     * The path of a bundled track in the assets: relative to the playlist's folder when one is
     * set, for example folder "a" and file "b.ogg" give "a/b.ogg".
     */
    String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    /**
     * True when other is the same track, that is has the same address. A refreshed playlist
     * rebuilds its items, so the objects themselves are not compared.
     */
    boolean matches(AudioItem other) {
        // An item with a null url matches nothing.
        return other != null && url != null && url.equals(other.url);
    }

    /**
     * Null-safe matches: two nulls are the same, a null and an item are not.
     */
    static boolean same(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in CREATOR. type is written by name, so it must not
        // be null.
        out.writeString(title);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String url = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Arguments are evaluated left to right, so description is read before type, as they
            // were written.
            AudioItem item = new AudioItem(title, url, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
