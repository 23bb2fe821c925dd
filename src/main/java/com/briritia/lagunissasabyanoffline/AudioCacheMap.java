/*
 * Keeps one CacheItem per remote URI, holding its local path, downloaded flag, status, size and
 * playback position. Reads fall back to an empty CacheItem without adding an entry, while every
 * setter creates the entry on first use through item(). A status change is reported to at most one
 * listener. The same five fields per entry are written to JSON for the cache file and to a Parcel
 * for intents, and both are read back in the same shape.
 */
package com.briritia.lagunissasabyanoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache map of one playlist: remote URI to CacheItem. It travels whole in intents (Parcelable)
 * and is kept on disk as JSON by AudioCacheSaver / AudioCacheLoader. The listener is neither
 * parcelled nor saved. Downloaded files go to the "audio" folder of the app's cache directory.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Keyed by the remote URI string. HashMap iteration order is not fixed, so entry order in the
     * JSON and in the parcel can vary.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create, used by every setter. Writing to an unknown URI therefore adds an entry, and
     * contains() returns true for it afterwards.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (null == item) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // Unlike item(), this adds nothing for an unknown URI and returns CacheItem.empty(), so
        // reads never grow the map.
        CacheItem item = items.get(fromUri);
        return null != item ? item : CacheItem.empty();
    }

    @Override
    public void updateItem(String fromUri, int size, CacheItem.Status status) {
        // The size is stored before setStatus runs, so a listener notified there already sees the
        // new size through getItem.
        item(fromUri).size = size;
        setStatus(fromUri, status);
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * The listener hears of the change only when the status differs from the old one.
     */
    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        // Setting the same status twice notifies only once. The entry is still created by item()
        // even when nothing changes.
        if (item.status != status) {
            item.status = status;
            if (null != listener) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public void setPath(String fromUri, String path) {
        // Null becomes an empty string, so toJson writes a real "path" value that fromJson can
        // read back with getString.
        item(fromUri).path = null != path ? path : "";
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    /**
     * The URI's last path segment (or "audio"), made safe for a file name and prefixed with the
     * URI's hash, so two URIs ending alike get different files.
     */
    @Override
    public String getFileName(String uri) {
        // A URI ending in /my%20song.mp3 gives the decoded segment "my song.mp3", which becomes
        // "my_song.mp3" after the hex hash and "_". A URI with no path segment gives null and uses
        // the name "audio".
        String name = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + "_"
                + (null == name ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public String createPath(String fromUri) {
        // Depends only on the URI string, so the same URI always maps to the same file path.
        return new File(getCacheDirectory(), getFileName(fromUri)).getPath();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String fromUri, int position) {
        item(fromUri).position = position;
    }

    /* Storage as JSON: {uri: {path, downloaded, status, size, position}} */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Status is stored by its enum name and read back with valueOf, so renaming a Status
            // constant makes earlier saved files fail to load with IllegalArgumentException.
            json.put(entry.getKey(), new JSONObject().put("path", item.path)
                    .put("downloaded", item.downloaded).put("status", item.status.name())
                    .put("size", item.size).put("position", item.position));
        }
        return json;
    }

    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            // The typed getters throw JSONException on a missing or wrongly typed field, so one
            // bad entry fails the whole load.
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.size = entry.getInt("size");
            item.position = entry.getInt("position");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so createFromParcel knows how many entries follow. Field order here
        // must match the reads in CREATOR exactly.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            // Written as 1 or 0, and read back as true for any nonzero value.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.size);
            dest.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads as many entries as the leading count says, each in the same order
            // writeToParcel used.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                item.status = CacheItem.Status.valueOf(in.readString());
                item.size = in.readInt();
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
