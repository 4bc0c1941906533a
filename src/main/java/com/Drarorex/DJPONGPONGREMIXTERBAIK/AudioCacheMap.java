package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URI -> CacheItem map of one cache file, holding at most capacity entries. The least recently
 * used entry goes first; its downloaded file is deleted and the result reported to deleteListener.
 * Every state change is reported to statusListener. Cached files live in one directory for the
 * whole process (AudioCacheService sets it).
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    static String directory = "";

    CacheBinding.CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    // Drops least recently used entries beyond capacity, deleting their downloaded files.
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            CacheItem item = eldest.getValue();
            if (item.pinned && item.fileName != null && item.fileName.length() > 0) {
                File file = new File(directory, item.fileName);
                boolean success = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(eldest.getKey(), file.getPath(), success);
                }
            }
        }
    }

    /**
     * Takes in the entries of other, which win over this map's, except that a downloaded entry is
     * not replaced by one that is not downloaded.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || entry.getValue().pinned || !mine.pinned) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    public synchronized void setIntValue(String key, int value) {
        obtain(key).intValue = value;
    }

    public void setIntValueAndState(String key, int value, CacheItem.CacheState state) {
        setIntValue(key, value);
        setState(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).pinned = downloaded;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * For a key in the map, the path of its file ("" if it has none); any other argument without a
     * '/' is taken as a file name inside the cache directory.
     */
    public synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key.indexOf('/') < 0 ? key : null;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(directory, name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A name unique to the URL that keeps the last path segment (and so its extension).
     */
    public String createFileName(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public synchronized void setFileName(String url, String name) {
        obtain(url).fileName = name;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    // The cache file format, written by AudioCacheSaver and read by AudioCacheLoader.
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
                    .put("pinned", item.pinned).put("state", item.state.name()).put("value", item.intValue));
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.fileName = object.optString("fileName", null);
            item.pinned = object.optBoolean("pinned");
            item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
            item.intValue = object.optInt("value");
            map.items.put(object.getString("uri"), item);
        }
        map.trim();
        return map;
    }
}
