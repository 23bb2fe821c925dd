package com.briritia.lagunissasabyanoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri, by its type) and what it is called.
 */
public class AudioItem implements Parcelable {
    /** Where a track's uri points. */
    public enum TrackType {
        /** a file in the playlist's assets folder */
        ASSET,
        /** a file on the device */
        LOCAL_FILE,
        /** a file on the web */
        WEB_LINK,
        /** a stream on the web, with no end */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.LOCAL_FILE);

    public String title, description, artist, album, year, uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** @return the item that stands for no track */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** @return true when the uri is a web address (a file or a live stream) */
    public boolean isWebLink() {
        return type == TrackType.WEB_LINK || type == TrackType.LIVE_STREAM;
    }

    /** @return true for a web file that can be downloaded (not a live stream) */
    public boolean isDownloadable() {
        return type == TrackType.WEB_LINK;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** @return true when the other item is the same track: same type, uri and title */
    public boolean isSameItem(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /** @return true when both are null or the same track */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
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
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
