package com.mivorio.dev130378.app151528;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an asset file, a remote file or a live stream, with the text shown
 * for it. Parcelable, so it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    PlayerType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
    private static final AudioItem EMPTY = new AudioItem(null, null, null, PlayerType.FILE);

    /** An asset path relative to the playlist's folder, or an http(s) address. */
    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public PlayerType type;

    public AudioItem(String url, String title, String description, PlayerType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : PlayerType.FILE;
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both name the same address with the same type.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        if (other == this) {
            return true;
        }
        return other != null && type == other.type && (url == null ? other.url == null : url.equals(other.url));
    }

    /**
     * An item without a scheme is a file in the app's assets.
     */
    public boolean isAsset() {
        return url != null && url.length() > 0 && !url.contains("://");
    }

    /**
     * Remote items, files or streams, are fetched over HTTP.
     */
    public boolean isDownloadable() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * A live stream's address is worth showing and sharing beside its title; an asset's is not.
     */
    public boolean showsUrl() {
        return type.isLiveStream() && isDownloadable();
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
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
