package com.MinoVik.SongsAppMusics;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache records of one cache file, keyed by track URI. The map is read and written as
 * JSON by the loader, saver and updater services, on their worker threads, so the records are
 * kept in a concurrent map. A record is created by the first setter called for its URI.
 */
public class AudioCacheMap {
    /**
     * Told the result of deleting a cached file the map gave up during a merge.
     */
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public Listener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * CacheItem.empty() when the URI has no record.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(uri, created);
            if (item == null) item = created;
        }
        return item;
    }

    /**
     * True when a downloaded file is held or the download has just finished.
     */
    public boolean isDownloaded(String uri) {
        CacheItem item = getItem(uri);
        return item.cached || item.status == CacheItem.CacheStatus.DOWNLOADED;
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /**
     * The path of the URI's file in the cache directory, or "" when it has no file name.
     */
    public String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        if (fileName == null || fileName.length() == 0) return "";
        return getDirectory() + "/" + fileName;
    }

    /**
     * Tells statusListener only when the status really changes. A null or empty URI is ignored.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        if (uri == null || uri.length() == 0) return;
        CacheItem item = obtain(uri);
        if (item.status != status) {
            item.status = status;
            Listener listener = statusListener;
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    }

    public void setCached(String uri, boolean cached) {
        if (uri == null || uri.length() == 0) return;
        obtain(uri).cached = cached;
    }

    public void setPosition(String uri, int position) {
        if (uri == null || uri.length() == 0) return;
        obtain(uri).position = position;
    }

    public void setFileName(String uri, String fileName) {
        if (uri == null || uri.length() == 0) return;
        obtain(uri).fileName = fileName;
    }

    /**
     * A new random file name with the extension of the URL's file, e.g. "….mp3" for
     * "http://host/song.mp3?x=1"; no extension when the URL shows none.
     */
    public String newFileName(String uri) {
        String extension = uri != null ? MimeTypeMap.getFileExtensionFromUrl(uri) : "";
        String name = UUID.randomUUID().toString();
        return extension != null && extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * Adds the records of other that this map lacks. When both maps hold a cached file for the
     * same URI under different names, this map's file is kept and the other one is deleted, with
     * the result reported to deleteListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.putIfAbsent(uri, theirs);
            if (mine != null && mine.cached && theirs.cached
                    && theirs.fileName != null && theirs.fileName.length() > 0
                    && !theirs.fileName.equals(mine.fileName)) {
                final String path = other.getPath(uri);
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            DeleteListener listener = AudioCacheMap.this.deleteListener;
                            if (listener != null) listener.onDelete(uri, path, success);
                        }
                    }).execute(path);
                }
            }
        }
    }

    /**
     * Reads the app file written by write(). The new map has no listeners.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject record = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.cached = record.optBoolean("cached");
            item.status = CacheItem.CacheStatus.valueOf(record.optString("status", CacheItem.CacheStatus.NONE.name()));
            item.fileName = record.optString("fileName");
            item.position = record.optInt("position");
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Writes the records to the app file as one JSON object keyed by URI, e.g.
     * {"http://host/a.mp3":{"cached":true,"status":"DOWNLOADED","fileName":"….mp3","position":0}}.
     */
    public void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            record.put("cached", item.cached);
            record.put("status", item.status.name());
            record.put("fileName", item.fileName);
            record.put("position", item.position);
            json.put(entry.getKey(), record);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
