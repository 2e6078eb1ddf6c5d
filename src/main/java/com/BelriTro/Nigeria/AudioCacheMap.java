package com.BelriTro.Nigeria;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each URI to its CacheItem, keeping at most its capacity of items: past it the least
 * recently used item is dropped and its downloaded file deleted. Every status change is passed to
 * statusListener, every deletion to deleteCallback.
 */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The version written at the head of a cache file.
     */
    private static final int FILE_VERSION = 1;

    volatile CacheStatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // Access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = item.filePath;
        if (item.downloaded && path != null && path.length() > 0) {
            new FileDeleter(new FileDeleter.DeleteResultListener() {
                @Override
                public void onResult(boolean deleted) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null)
                        callback.onDeleteResult(key, path, deleted);
                }
            }).execute(path);
        }
    }

    /**
     * The item for the URI, made and tracked if there is none yet.
     */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheStatus status) {
        CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    synchronized boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.downloaded;
    }

    /**
     * Null when the URI is not tracked.
     */
    synchronized CacheItem getItem(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    synchronized String getFilePath(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.filePath : "";
    }

    synchronized String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    synchronized void setFilePath(String uri, String path) {
        track(uri).filePath = path;
    }

    /**
     * A path inside getDirectory() named after the URI's last segment, that no file and no
     * tracked item uses yet.
     */
    synchronized String newFilePath(String uri) {
        String base = uri.substring(uri.lastIndexOf('/') + 1);
        int query = base.indexOf('?');
        if (query >= 0)
            base = base.substring(0, query);
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() == 0)
            base = "audio";
        List<String> used = new ArrayList<>();
        for (CacheItem item : items.values())
            used.add(item.filePath);
        File file = new File(getDirectory(), base);
        for (int n = 1; file.exists() || used.contains(file.getAbsolutePath()); n++)
            file = new File(getDirectory(), n + "_" + base);
        return file.getAbsolutePath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.BelriTro.Nigeria/audio_cache").getAbsolutePath();
    }

    void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            track(uri).status = status;
        }
        notifyStatus(uri, status);
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        track(uri).downloaded = downloaded;
    }

    synchronized void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = track(uri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(uri, status);
    }

    /**
     * Takes every item of the other map, replacing this map's item for the same URI.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Writes every item, least recently used first, so that read() restores the same order.
     */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    /**
     * Adds the items that write() wrote. Throws IOException for a stream of another format.
     */
    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FILE_VERSION)
            throw new IOException("Not an audio cache file");
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = track(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
        }
    }
}
