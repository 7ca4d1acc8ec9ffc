package com.calvelor.axc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from; the names are the entries of the track-type arrays.
     */
    public enum TrackType {
        /** A file under the playlist's assets folder. */
        ASSET,
        /** An audio file at a URL. */
        REMOTE,
        /** A live (SHOUTcast) stream at a URL. */
        LIVE_STREAM,
        /** A remote M3U playlist, replaced by its tracks when the playlist is expanded. */
        M3U;

        /**
         * @return true for a live stream.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * @return true if the entry must be fetched and replaced by its tracks.
         */
        public boolean needsExpansion() {
            return this == M3U;
        }
    }

    /**
     * For an asset, the file name relative to the playlist's folder; otherwise a URL.
     */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * @return an item that matches no track, meaning "no current item".
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.REMOTE);
    }

    /**
     * @return true if the track can be downloaded for offline play.
     */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * @return true if the url can be shared with others.
     */
    public boolean hasShareableUrl() {
        return trackType != TrackType.ASSET;
    }

    /**
     * @return true for a file bundled under the playlist's assets folder.
     */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * @param other the item to compare.
     * @return true if both items name the same track.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && trackType == other.trackType && TextUtils.equals(url, other.url);
    }

    /**
     * Null-safe form of {@link #isSameTrack(AudioItem)}.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
