package com.elnonex.monkey.androapp2020;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: items keyed by URI in the order they were added, at most maxItems of them.
 * Adding one past the limit drops the eldest and deletes its file. An item keeps only its file's
 * name; the directory is the app's audio folder on external storage. Every change to an item is
 * told to statusCallback with the item's state. Access is synchronized, since the screen's sync
 * task and the cache file services use caches off the main thread.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);
    private static Context appContext;

    DeleteCallback deleteCallback;
    CacheStatusListener.StatusCallback statusCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxItems) {
                    return false;
                }
                File file = new File(pathOf(eldest.getValue()));
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Hands the caches the application context that finds their directory.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Copies the other cache's items into this one; where both hold a URI, the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Whether the cache holds an item for the URI, downloaded or not.
     */
    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Whether the URI's item is flagged as downloaded.
     */
    public synchronized boolean isReady(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * A copy of the URI's item, or an empty one.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.ItemState getItemState(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.ItemState.NONE;
    }

    public synchronized String getName(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.fileName : "";
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? pathOf(item) : "";
    }

    /**
     * Records the file's name; the path is expected in the cache directory.
     */
    public synchronized void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        String name = new File(path).getName();
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(uri, item);
        }
    }

    /**
     * A path in the cache directory named after the URI's last segment, with a number added when
     * the name is another item's or a file other than the URI's own already has it.
     */
    public synchronized String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^\\w.-]", "_") : "";
        if (name.replace(".", "").isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String own = getName(uri);
        File dir = new File(getDirectory());
        File file = new File(dir, name);
        for (int i = 1; isTaken(file, own); i++) {
            file = new File(dir, base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isTaken(File file, String own) {
        String name = file.getName();
        if (name.equals(own)) {
            return false;
        }
        if (file.exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's audio folder on external storage, or "" while that storage is not available.
     */
    public String getDirectory() {
        File dir = appContext.getExternalFilesDir("audio");
        return (dir != null) ? dir.getPath() : "";
    }

    public synchronized void setState(String uri, CacheItem.ItemState state) {
        CacheItem item = obtain(uri);
        if (item.state != state) {
            item.state = state;
            changed(uri, item);
        }
    }

    public synchronized void setFlag(String uri, boolean cached) {
        CacheItem item = obtain(uri);
        if (item.cached != cached) {
            item.cached = cached;
            changed(uri, item);
        }
    }

    public synchronized void setValue(String uri, int value) {
        CacheItem item = obtain(uri);
        if (item.value != value) {
            item.value = value;
            changed(uri, item);
        }
    }

    public synchronized void setValueAndState(String uri, int value, CacheItem.ItemState state) {
        CacheItem item = obtain(uri);
        if (item.value != value || item.state != state) {
            item.value = value;
            item.state = state;
            changed(uri, item);
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(uri, item.state);
        }
    }

    private String pathOf(CacheItem item) {
        return (item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /**
     * Writes the items, eldest first, as a JSON array to the app's private file of that name.
     */
    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("cached", item.cached)
                            .put("fileName", item.fileName)
                            .put("state", item.state.name())
                            .put("value", item.value));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a file that save wrote: FileNotFoundException when there is none, IOException when it
     * cannot be read or holds no cache.
     */
    static AudioCacheMap load(Context context, String filename, int maxItems) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap cache = new AudioCacheMap(maxItems, null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = object.getBoolean("cached");
                item.fileName = object.getString("fileName");
                item.state = CacheItem.ItemState.valueOf(object.getString("state"));
                item.value = object.getInt("value");
                cache.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cache;
    }
}
