package com.mivorio.dev283381.app337041;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each URI it tracks. A setter tracks a URI it does not know yet.
 * The downloads go into one cache folder in app storage. The map travels as a Parcelable to and
 * from AudioCacheLoader and AudioCacheSaver, which keep it in a file as JSON. Cache-sync tasks
 * use it from background threads, hence the synchronized methods.
 */
public class AudioCacheMap implements TrackInfoLoader, Parcelable {
    /** The shared empty map, compared with ==; it is never filled. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap();
    /** The folder the downloads go into; AudioCacheService.onCreate sets it. */
    static String cacheFolder = "";

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem("", false, CacheState.NONE, 0);
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        track(uri).path = path;
    }

    @Override
    public synchronized void setCached(String uri, boolean cached) {
        track(uri).cached = cached;
    }

    /** Tells the listener when the state changes. */
    @Override
    public synchronized void setStatus(String uri, CacheState state) {
        CacheItem item = track(uri);
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String uri, int progress, CacheState state) {
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /** The URI's file name, after the URI's hash, which keeps files of the same name apart. */
    @Override
    public String getFileName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public String createFilePath(String uri) {
        return new File(cacheFolder, getFileName(uri)).getPath();
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getCacheFolder() {
        return cacheFolder;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("path", item.path)
                .put("cached", item.cached).put("state", item.state.name())
                .put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> uris = json.keys(); uris.hasNext();) {
            String uri = uris.next();
            JSONObject item = json.getJSONObject(uri);
            map.items.put(uri, new CacheItem(item.getString("path"), item.getBoolean("cached"),
                CacheState.valueOf(item.getString("state")), item.getInt("progress")));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                map.items.put(in.readString(), new CacheItem(in.readString(), in.readInt() != 0,
                    CacheState.valueOf(in.readString()), in.readInt()));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
