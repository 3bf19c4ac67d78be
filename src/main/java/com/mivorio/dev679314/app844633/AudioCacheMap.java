package com.mivorio.dev679314.app844633;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cache map file's records: track address to CacheItem. The cached files themselves lie in
 * the cache directory.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes a cached file.
     */
    public interface MapListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /** A shared empty map; it is never edited. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener mapListener;
    public CacheBinding.Callback callback;
    /**
     * ConcurrentHashMap rejects null keys, which is why lookups guard against a null address. It
     * also lets worker threads fill a map while other threads read it.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    String cacheDirectory() {
        return new File(MivorioApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    boolean contains(String uri) {
        // A null address is never held.
        return uri != null && items.containsKey(uri);
    }

    /**
     * CacheItem.empty() for an address the map does not hold.
     */
    CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cached file's path, "" when the track has no file.
     */
    String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        // A track with no file, or an address the map does not hold, gives "".
        return fileName != null ? new File(cacheDirectory(), fileName).getPath() : "";
    }

    CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * A path in the cache directory that no earlier download used, named after the address.
     */
    String newPath(String uri) {
        // The name is the current time in milliseconds, "_" and the file name guessed from the
        // address.
        return new File(cacheDirectory(), System.currentTimeMillis() + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    private CacheItem item(String uri) {
        CacheItem fresh = new CacheItem();
        // putIfAbsent makes racing callers share one record; fresh is thrown away when a record
        // already exists.
        CacheItem item = items.putIfAbsent(uri, fresh);
        return item != null ? item : fresh;
    }

    void setPath(String uri, String path) {
        // Only the file name is kept. getPath joins it to the cache directory again, so any other
        // folder in path is dropped.
        item(uri).fileName = new File(path).getName();
    }

    void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void setPosition(String uri, int position) {
        item(uri).position = position;
    }

    /**
     * Records the status; a change is told to the callback.
     */
    void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // Setting the status a record already has tells the callback nothing.
        if (item.status != status) {
            item.status = status;
            if (callback != null)
                callback.onStatusChanged(uri, status);
        }
    }

    /**
     * Takes in other's records. Where both maps hold a track, other's record wins unless only this
     * map's record has a downloaded file; the file of the record that loses is deleted when it is
     * another file.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            // By default other's record replaces this one, and this map's old record loses.
            CacheItem loser = mine;
            // Only a downloaded record here against an undownloaded one there keeps this map's
            // record.
            if (mine != null && mine.downloaded && !theirs.downloaded) {
                loser = theirs;
            } else {
                items.put(uri, theirs);
            }
            // items.get(uri) is now the winner. No file is deleted when the loser has none, when
            // the winner uses the same file, or when this map held no record.
            if (loser != null && loser.fileName != null && !loser.fileName.equals(items.get(uri).fileName)) {
                final String path = new File(cacheDirectory(), loser.fileName).getPath();
                // Deletion runs only for a file that exists, and the listener is told its result.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // The listener is read when the result arrives, so one set after the
                            // merge still hears it.
                            if (mapListener != null)
                                mapListener.onFileDeleted(uri, path, success);
                        }
                    }).execute(path);
                }
            }
        }
    }

    /**
     * Reads a map from an app-private file.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(Playlist.readText(context.openFileInput(filename)));
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject record = json.getJSONObject(uri);
                CacheItem item = map.item(uri);
                // status is required: a missing key throws JSONException and an unknown name
                // throws IllegalArgumentException; both become IOException below.
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                // write leaves out a null fileName, because JSONObject.put with null removes the
                // key, so the null fallback restores it.
                item.fileName = record.optString("fileName", null);
                // Missing flags and numbers read as false and 0.
                item.downloaded = record.optBoolean("downloaded");
                item.progress = record.optInt("progress");
                item.position = record.optInt("position");
                item.isLiveStream = record.optBoolean("liveStream");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A FileNotFoundException from openFileInput is not caught here and reaches the caller
            // as it is.
            throw new IOException("Bad cache map " + filename, e);
        }
        return map;
    }

    /**
     * Writes the map to an app-private file.
     */
    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("fileName", item.fileName).put("downloaded", item.downloaded)
                        .put("progress", item.progress).put("position", item.position)
                        .put("liveStream", item.isLiveStream));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The whole JSON is built before the file is opened, so a JSON failure leaves the old file
        // untouched. MODE_PRIVATE replaces the file's content.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // The text is written as UTF-8.
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
