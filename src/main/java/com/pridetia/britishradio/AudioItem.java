package com.pridetia.britishradio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or (before expansion) a
 * remote playlist naming streams.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, parsed from the strings of a station's track_types array.
     */
    public enum TrackType {
        /** A file bundled in the assets, under the playlist folder. */
        ASSET("asset"),
        /** A remote audio file, which can be downloaded and cached. */
        FILE("file"),
        /** A live stream. */
        STREAM("stream"),
        /** A remote playlist (m3u) whose entries replace it when the playlist is expanded. */
        PLAYLIST("playlist");

        private final String code;

        TrackType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /**
         * The type named by a track_types entry; an unknown or missing entry is a remote file.
         */
        public static TrackType parse(String code) {
            if (code != null) {
                for (TrackType type : values()) {
                    // The code is trimmed and compared without case, so " Stream " parses as
                    // STREAM.
                    if (type.code.equalsIgnoreCase(code.trim())) {
                        return type;
                    }
                }
            }
            // Null, empty and unknown codes all give FILE.
            return FILE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        // A null type becomes FILE, so type is never null and writeToParcel can read its code.
        this.type = (type != null) ? type : TrackType.FILE;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type travels as its code and is parsed back, so an unknown code arrives as FILE.
        type = TrackType.parse(in.readString());
    }

    /** A placeholder that matches no real track. */
    public static AudioItem empty() {
        // Its uri is empty, so isDownloadable and isRemote are false for it.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && !TextUtils.isEmpty(uri);
    }

    /** True when the uri is an address worth sharing, i.e. not a bundled asset. */
    public boolean isRemote() {
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    /** Same track: same address, type and title. */
    public boolean isSameAs(AudioItem other) {
        // Artist, album, year and description are not compared.
        return (other != null) && (other.type == type) && TextUtils.equals(other.uri, uri)
                && TextUtils.equals(other.title, title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same. A null and an item are not.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.getCode());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
