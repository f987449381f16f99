package com.mivorio.dev283381.app337041;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title, its URI (an asset name, or the URL of a file or a live
 * stream), its description and its kind.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.FILE, null);

    private final String title;
    private final String uri;
    private final String description;
    private final PlayerType type;
    private final String artist;

    public AudioItem(String title, String uri, String description, PlayerType type, String artist) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
        this.artist = artist;
    }

    /** The shared empty item, compared with ==. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public String getDescription() {
        return description;
    }

    /** The artist a remote playlist named for the track, or null. */
    public String getArtist() {
        return artist;
    }

    /** Tracks carry no album; track info reads it from the file's tags. */
    public String getAlbum() {
        return null;
    }

    /** Tracks carry no year; track info reads it from the file's tags. */
    public String getYear() {
        return null;
    }

    public PlayerType getType() {
        return type;
    }

    public boolean isAsset() {
        return type == PlayerType.ASSET;
    }

    /** Only files on a server can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == PlayerType.FILE;
    }

    /** A server's URI means something to others; an asset's name does not. */
    public boolean hasShareableUri() {
        return type != PlayerType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri)
               && title.equals(other.title);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                PlayerType.valueOf(in.readString()), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
