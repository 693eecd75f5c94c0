package com.mivorio.dev130378.app151528;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, keyed by track URL. AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater read and write it on their worker threads while AudioCacheService changes it on
 * the main thread, so every access to the entries is synchronized.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean wasDeleted);
    }

    MapListener mapListener;
    CacheListeners.Listener statusCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.state = item.state;
        result.cached = item.cached;
        result.fileName = item.fileName;
        result.progress = item.progress;
        return result;
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /**
     * The cache directory, in the app's folder on the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev130378.app151528/files/audio_cache").getPath();
    }

    /**
     * The local path of an entry's file. A key without an entry is taken as a file name in the
     * cache directory, which is how the pages look up CacheItem.fileName. Empty when there is no
     * name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        String name = item != null ? item.fileName : key;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory named after the URL's last segment, made unique among the
     * other entries' files by a number in front.
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String fileName = name;
        for (int i = 1; isNameTaken(key, fileName); i++) {
            fileName = i + "_" + name;
        }
        return new File(getDirectory(), fileName).getPath();
    }

    private boolean isNameTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (!e.getKey().equals(key) && fileName.equals(e.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * statusCallback hears only real changes.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        CacheListeners.Listener callback = statusCallback;
        if (callback != null) {
            callback.onCacheItem(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        entry(key).cached = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> result = new HashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            result.put(e.getKey(), copy(e.getValue()));
        }
        return result;
    }

    /**
     * Adds the other map's entries. Where both hold a URL, a cached entry wins over one that is not;
     * when both are cached in different files, the other's file is a duplicate: it is deleted and
     * mapListener hears the outcome.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<String> duplicateKeys = new ArrayList<>();
        List<String> duplicatePaths = new ArrayList<>();
        Map<String, CacheItem> others = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                if (mine == null || (!mine.cached && theirs.cached)) {
                    items.put(e.getKey(), theirs);
                } else if (mine.cached && theirs.cached && !mine.fileName.equals(theirs.fileName)) {
                    duplicateKeys.add(e.getKey());
                    duplicatePaths.add(new File(getDirectory(), theirs.fileName).getPath());
                }
            }
        }
        for (int i = 0; i < duplicateKeys.size(); i++) {
            String path = duplicatePaths.get(i);
            new FileDeleteTask(new FileDeleteCallback(duplicateKeys.get(i), path)).execute(path);
        }
    }

    final class FileDeleteCallback implements FileDeleteTask.DeleteCallback {
        private final String key;
        private final String path;

        FileDeleteCallback(String key, String path) {
            this.key = key;
            this.path = path;
        }

        @Override
        public void onDeleted(boolean success) {
            MapListener listener = mapListener;
            if (listener != null) {
                listener.onFileDeleted(key, path, success);
            }
        }
    }

    /**
     * Writes the entries as JSON through a temporary file, so a failed write leaves the old file.
     */
    synchronized void writeTo(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                JSONObject entry = new JSONObject();
                entry.put("state", item.state.name());
                entry.put("cached", item.cached);
                entry.put("fileName", item.fileName);
                entry.put("progress", item.progress);
                json.put(e.getKey(), entry);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                item.cached = entry.optBoolean("cached");
                item.fileName = entry.optString("fileName", "");
                item.progress = entry.optInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file.getName(), e);
        }
        return map;
    }
}
