package com.cydevia.lagubts;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by uri, least recently used first. Past its capacity
 * the least recently used unpinned item leaves, and its file is deleted. The service and the
 * worker services reach a map from different threads, so every method is synchronized.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** Shared placeholder for a map that holds nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so that a listener set from another thread is seen by the next setState; null sends
     * no reports.
     */
    volatile CacheHandle.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order: every get or put moves the entry to the end, so iteration runs least recently
     * used first and eviction takes from the front. containsKey leaves the order unchanged.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    String createPath(String uri) {
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** An item is in the cache while it is pinned, from its download until it is deleted. */
    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.pinned;
    }

    /**
     * Never null. For an unknown uri a new empty item is returned and is not added, so changes to
     * it are lost.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * An empty string when the map does not hold uri.
     */
    synchronized String getKey(String uri) {
        return items.containsKey(uri) ? uri : "";
    }

    synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * The setters create a missing item, and that may evict another unpinned item.
     */
    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    /**
     * The listener runs on the caller's thread while this map's lock is held.
     */
    synchronized void setState(String uri, CacheItem.CacheState state) {
        item(uri).state = state;
        CacheHandle.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    synchronized void setSizeAndState(String uri, int size, CacheItem.CacheState state) {
        setSize(uri, size);
        setState(uri, state);
    }

    /** Copies the other map's items into this one; where both hold a uri, the other's item wins. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The copy is taken under the other map's lock, and that lock is released before this one
        // is taken. The two locks are never held together, so two maps merging into each other
        // cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem from = entry.getValue();
                // Creates the item when it is missing, which may evict one of this map's unpinned
                // items.
                CacheItem to = item(entry.getKey());
                to.path = from.path;
                to.size = from.size;
                to.state = from.state;
                to.pinned = from.pinned;
            }
        }
    }

    /** Writes the items as a JSON array, least recently used first. */
    synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("state", item.state.name())
                        .put("pinned", item.pinned));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads items that writeTo wrote into this map. */
    synchronized void readFrom(InputStream in) throws IOException {
        try {
            // Items read are added to the ones already held, and a uri already present is
            // overwritten. If a later entry fails, the entries read before it stay in the map.
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = item(object.getString("uri"));
                item.path = object.getString("path");
                item.size = object.getInt("size");
                // An unknown state name throws IllegalArgumentException, which is passed on as an
                // IOException.
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.pinned = object.getBoolean("pinned");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** The item of uri, created when the map does not hold it yet. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // Eviction runs only when an item is added. Changing an existing item never evicts.
            evictOverCapacity(uri);
        }
        return item;
    }

    /** Evicts least recently used unpinned items, never the one just added, down to capacity. */
    private void evictOverCapacity(String addedUri) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Pinned items are skipped, so the map can stay above capacity. For example, with capacity
        // 2 and two pinned items, adding a third leaves 3 items.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(addedUri)) {
                iterator.remove();
                // The entry leaves the map at once. Its file is deleted later on a background
                // thread.
                deleteFile(entry.getKey(), entry.getValue().path);
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        // With an empty path or no file on disk, no task runs and the delete listener is not
        // called.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(deleted -> {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, deleted);
                }
            }).execute(path);
        }
    }
}
