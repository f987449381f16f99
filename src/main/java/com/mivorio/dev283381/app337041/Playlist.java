package com.mivorio.dev283381.app337041;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with the current index, order, repeat mode and player state. The id names
 * the playlist ("folder/name"); its folder part is where the playlist's asset tracks lie. The
 * owner is the class name of the screen that built it.
 */
public class Playlist implements Parcelable {
    private static final Random RANDOM = new Random();

    private final String id;
    private final String activityClassName;
    private final ArrayList<AudioItem> items;
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;

    // Descriptive values a playlist manager copies from one playlist to its expansion.
    String title;
    String description;
    String type;
    String image;
    String baseUrl;
    String extras;
    long timestamp;

    Playlist(String id, String activityClassName, List<AudioItem> items) {
        this.id = id;
        this.activityClassName = activityClassName;
        this.items = new ArrayList<AudioItem>(items);
    }

    /** True when one of the track_types entries names a remote playlist to fetch. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);

        for (int i = 0; i < types.length && i < files.length; i++)
            if (PlaylistBuilder.TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0)
                return true;

        return false;
    }

    public String getId() {
        return id;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    /** The id's folder part: "Radio56344/radio_playlist" gives "Radio56344". */
    public String getFolder() {
        int slash = id.indexOf('/');
        return slash < 0 ? "" : id.substring(0, slash);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    public List<AudioItem> getTracks() {
        return new ArrayList<AudioItem>(items);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getUri().equals(uri))
                return i;
        return -1;
    }

    /**
     * Moves to the next track: a random other one in shuffle order, else the following one. A
     * track that ends is repeated under ONE_TRACK; past the last one the playlist wraps under
     * ALL_TRACKS or when asked by hand, and otherwise has no current track any more.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty())
            return;

        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
            && isValidIndex(currentIndex))
            return;

        int next;

        if (playlistMode == PlaylistMode.SHUFFLE && items.size() > 1) {
            next = RANDOM.nextInt(currentIndex >= 0 ? items.size() - 1 : items.size());
            if (next >= currentIndex && currentIndex >= 0)
                next++;
        } else {
            next = currentIndex + 1;
        }

        if (next >= items.size())
            next = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;

        currentIndex = next;
    }

    /** Moves to the track before the current one, wrapping from the first to the last. */
    public void previous() {
        if (items.isEmpty())
            return;

        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    /** The same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other) || other.items.size() != items.size())
            return false;

        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;

        return true;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getExtras() {
        return extras;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(activityClassName);
        out.writeTypedList(items);
        out.writeInt(currentIndex);
        out.writeString(playlistMode.name());
        out.writeString(repeatMode.name());
        out.writeString(playbackState.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(type);
        out.writeString(image);
        out.writeString(baseUrl);
        out.writeString(extras);
        out.writeLong(timestamp);
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            Playlist p = new Playlist(in.readString(), in.readString(),
                in.createTypedArrayList(AudioItem.CREATOR));
            p.currentIndex = in.readInt();
            p.playlistMode = PlaylistMode.valueOf(in.readString());
            p.repeatMode = RepeatMode.valueOf(in.readString());
            p.playbackState = PlaybackState.valueOf(in.readString());
            p.title = in.readString();
            p.description = in.readString();
            p.type = in.readString();
            p.image = in.readString();
            p.baseUrl = in.readString();
            p.extras = in.readString();
            p.timestamp = in.readLong();
            return p;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
