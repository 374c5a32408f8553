package com.caldedex.lagutimur;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: CacheItems by URI, each with one stable file under the cache directory, kept in
 * least recently used order. Past maxItems the least recently used unpinned item is dropped and its
 * file deleted. Saved to and read from a JSON file in the app's files directory.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onFileDeleted(String fromUri, String filePath, boolean result);
    }

    /** Marks a service that has no map of its own yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheStatusNotifier.StatusCallback statusChangeListener;
    volatile EvictionListener evictionListener;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, EvictionListener evictionListener) {
        this.maxItems = maxItems;
        this.evictionListener = evictionListener;
    }

    public String getCacheDirectory() {
        return new File(App.getContext().getCacheDir(), "audio_cache").getAbsolutePath();
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.filePath : stableFile(uri);
    }

    /** Where a download of the URI is written before it becomes its file. */
    public String getDownloadPath(String uri) {
        return getFilePath(uri) + ".download";
    }

    public synchronized String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.tempPath : "";
    }

    public synchronized void setTempPath(String uri, String path) {
        item(uri).tempPath = path;
    }

    synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            item(uri).status = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheState.READY;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** An item is stored while its file is pinned. */
    public synchronized boolean isStored(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    /** Takes the other map's items this one lacks. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                if (!items.containsKey(item.uri)) {
                    items.put(item.uri, item);
                }
            }
        }
        evict(null);
    }

    /** Writes the items, least recently used first, as a JSON array into the named file. */
    synchronized void write(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("uri", item.uri).put("filePath", item.filePath)
                    .put("tempPath", item.tempPath).put("status", item.status.name())
                    .put("progress", item.progress).put("pinned", item.pinned));
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /** Reads a map written by write; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(data, UTF_8));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.item(o.getString("uri"));
            item.filePath = o.getString("filePath");
            item.tempPath = o.getString("tempPath");
            item.status = CacheItem.CacheState.valueOf(o.getString("status"));
            item.progress = o.getInt("progress");
            item.pinned = o.getBoolean("pinned");
        }
        return map;
    }

    private String stableFile(String uri) {
        return new File(getCacheDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(UTF_8)).toString()).getAbsolutePath();
    }

    // the item of the URI, added when missing
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri, stableFile(uri));
            items.put(uri, item);
            evict(uri);
        }
        return item;
    }

    // drops least recently used unpinned items other than keep while there are more than maxItems
    private void evict(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxItems && it.hasNext()) {
            CacheItem old = it.next().getValue();
            if (!old.pinned && !old.uri.equals(keep)) {
                it.remove();
                File file = new File(old.filePath);
                boolean deleted = file.delete() || !file.exists();
                EvictionListener listener = evictionListener;
                if (listener != null) {
                    listener.onFileDeleted(old.uri, old.filePath, deleted);
                }
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState status) {
        CacheStatusNotifier.StatusCallback listener = statusChangeListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }
}
