/*
 * Keeps one audio cache map in memory as the current map, switches between named maps, and hands
 * disk loads, disk saves and file downloads to the separate services AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater, which report back through local
 * broadcasts. Four inner receivers, registered in onCreate, turn those reports into map updates,
 * gate fields and outgoing broadcasts built from the action and extra constants below. Maps travel
 * between components through the static cacheMaps workspace: startSaver puts a map under its file
 * name and sends only that name to the saver. The fields savingFile and loadingFile allow one save
 * and one load per name at a time. Every status change of the current map stamps lastChangeTime,
 * and saveIfChanged compares it with lastSaveTime. pendingDownloads and activeDownloads track
 * queued downloads and decide when the service leaves the foreground and saves.
 */
package com.mivorio.dev679314.app844633;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files into a local cache and loads, saves and merges the cache maps.
 */
public class AudioCacheService extends Service implements CacheBinding {

    /** startService() action: start or restart the service without other action */
    public static final String START =
            "com.mivorio.dev679314.app844633.AudioCache.action.START";
    /** startService() action: load cache map, optional file name in EXTRA_FILENAME */
    public static final String LOAD_CACHE =
            "com.mivorio.dev679314.app844633.AudioCache.action.LOAD_CACHE";
    /** startService() action: save cache map, optional file name in EXTRA_FILENAME */
    public static final String SAVE_CACHE =
            "com.mivorio.dev679314.app844633.AudioCache.action.SAVE_CACHE";
    /** startService() action: download file, uri string in EXTRA_FROM_URI */
    public static final String DOWNLOAD =
            "com.mivorio.dev679314.app844633.AudioCache.action.DOWNLOAD";
    /** startService() action: delete file, uri string in EXTRA_FROM_URI */
    public static final String DELETE =
            "com.mivorio.dev679314.app844633.AudioCache.action.DELETE";
    /** startService() action: accepted but ignored */
    public static final String SET_ITEM =
            "com.mivorio.dev679314.app844633.AudioCache.action.SET_ITEM";

    /** BroadcastReceiver action send on file download (sends EXTRA_FROM_URI, EXTRA_TO_PATH) */
    public static final String DOWNLOADED =
            "com.mivorio.dev679314.app844633.AudioCache.broadcast.DOWNLOADED";
    /** BroadcastReceiver action send on file download start (sends EXTRA_FROM_URI, EXTRA_TO_PATH) */
    public static final String DOWNLOADING =
            "com.mivorio.dev679314.app844633.AudioCache.broadcast.DOWNLOADING";
    /** BroadcastReceiver action send on file delete (sends EXTRA_FROM_URI, EXTRA_TO_PATH) */
    public static final String DELETED =
            "com.mivorio.dev679314.app844633.AudioCache.broadcast.DELETED";
    /** BroadcastReceiver action send on file cache load (sends EXTRA_FILENAME) */
    public static final String LOADED =
            "com.mivorio.dev679314.app844633.AudioCache.broadcast.LOADED";
    /** BroadcastReceiver action send on file cache save (sends EXTRA_FILENAME) */
    public static final String SAVED =
            "com.mivorio.dev679314.app844633.AudioCache.broadcast.SAVED";
    /** BroadcastReceiver action send on error (sends EXTRA_FILE, optionally EXTRA_ERROR_MESSAGE) */
    public static final String ERROR =
            "com.mivorio.dev679314.app844633.AudioCache.broadcast.ERROR";
    /** BroadcastReceiver action send on cancel (sends EXTRA_FILENAME) */
    public static final String CANCELLED =
            "com.mivorio.dev679314.app844633.AudioCache.broadcast.CANCELLED";
    /** BroadcastReceiver action send on status change (sends EXTRA_STATUS, EXTRA_FILE) */
    public static final String STATUS_CHANGE =
            "com.mivorio.dev679314.app844633.AudioCache.broadcast.STATUS_CHANGE";
    /** BroadcastReceiver action send on download request when file is already in cache (sends EXTRA_FROM_URI, EXTRA_TO_PATH) */
    public static final String ALREADY_IN_CACHE =
            "com.mivorio.dev679314.app844633.AudioCache.broadcast.ALREADY_IN_CACHE";

    /** Long timestamp extra */
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev679314.app844633.extra.TIMESTAMP";
    /** Optional (stringArrayList) list of rejected mime types extra */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev679314.app844633.extra.UNACCEPTABLE_MIME_TYPES";
    /** String http Accept request header extra */
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev679314.app844633.extra.ACCEPT_HEADER";
    /** String url of source file extra */
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev679314.app844633.extra.FROM_URI";
    /** String path to local file extra */
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev679314.app844633.extra.TO_PATH";
    /** Downloaded byte count extra */
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev679314.app844633.extra.PROGRESS_BYTES";

    /** Total file size extra */
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev679314.app844633.extra.TOTAL_BYTES";

    /** Optional boolean auto-play extra (use with PendingIntent extra) */
    public static final String EXTRA_AUTOPLAY =
            "com.mivorio.dev679314.app844633.extra.AUTOPLAY";
    /** Optional PendingIntent extra (use with auto-play extra) */
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev679314.app844633.extra.AUTOPLAY_INTENT";
    /** String cache map file name extra */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev679314.app844633.extra.FILENAME";
    /** String Status name extra */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev679314.app844633.extra.STATUS";
    /** String file extra */
    public static final String EXTRA_FILE =
            "com.mivorio.dev679314.app844633.extra.FILE";
    /** boolean extra */
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev679314.app844633.extra.OVERWRITE";
    /** string error message extra */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev679314.app844633.extra.ERROR_MESSAGE";
    /** Optional boolean extra */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.mivorio.dev679314.app844633.extra.ONLY_IF_CHANGED";

    /** method: merge into current map and delete named old map */
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev679314.app844633.extra.MERGE_AND_DELETE";

    /** workspace for ALL open Cache objects */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Time in ms of the most recent change to the current map, stamped by mapCallback and by the
     * loader receiver after a load or merge; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime when a save succeeds, not from the time it finished, so a change made
     * while the save ran still counts as unsaved. Example: save starts at 1000, a status changes
     * at 1200, SAVED arrives at 1500; lastSaveTime becomes 1000, 1200 > 1000, so saveIfChanged
     * saves again.
     */
    private long lastSaveTime;
    /** When the running save began; changes after it are not in that save. */
    private long saveStartTime;
    /**
     * Name of the map file a saver is writing, or "" when none; startSaver drops a second request
     * for this name, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Name of the map file a loader started by startLoader is reading, or "" when none; loads
     * started by mergeAndDelete bypass it.
     */
    private String loadingFile;
    /**
     * Name of a map whose load waits for the running save; each saver outcome starts its loader
     * and clears it, and startLoader clears it when that name is loaded directly.
     */
    private String pendingFile = "";
    /**
     * Each receiver field holds the instance registered in onCreate so onDestroy can unregister
     * that same object; null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name the current map is stored and saved under; "" means none chosen yet, in which case
     * switchFile adopts the new name without saving anything.
     */
    private String currentFile = "";
    /**
     * Optional listener to which mapCallback forwards every status change of the current map after
     * broadcasting it.
     */
    private CacheBinding.Callback listener;

    /**
     * Stores or, for a null map, removes a workspace entry; a null or empty key is ignored. The
     * ConcurrentHashMap is created lazily on the first put, so getCacheMap returns null until
     * then.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps == null)
                return;
        }
        if (map != null)
            cacheMaps.put(key, map);
        else
            cacheMaps.remove(key);
    }

    /**
     * Returns null for a null or empty key, before the workspace exists, or when nothing is stored
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(key);
    }

    /**
     * launch a AudioCacheSaver to save the cache map
     *
     * @param filename filename to save
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // Nothing is saved without a file name and a map; an empty currentFile therefore makes
        // saveIfChanged a no-op.
        if (filename == null || filename.length() <= 0 || cache == null)
            return;
        // A second request for a name already being saved is dropped, not queued; changes made
        // meanwhile stay unsaved until a later saveIfChanged.
        if (filename.equals(savingFile))
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map must be in the workspace before the saver starts, because the intent carries
        // only the file name.
        putCacheMap(filename, cache);
        saverIntent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        // Recorded here and copied into lastSaveTime on success, so changes after this moment are
        // not treated as saved.
        saveStartTime = System.currentTimeMillis();
        // On API 26 and later a service started this way must call startForeground soon after
        // starting, so the saver has to post its own notification.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * launch a AudioCacheLoader to load the cache map
     *
     * @param filename filename to load
     */
    final void startLoader(String filename) {
        // An empty name starts nothing, and a repeat request for the name already loading is
        // ignored until a loader result clears loadingFile.
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFile))
            return; // already loading
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(loaderIntent);
        // A deferred load for this name is now running, so it must not start again when the
        // current save ends.
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Remembers in the private "AudioCacheService" preferences that a map file is gone, under the
     * key "notfound_" plus the name; mergeAndDelete reads the same key and skips loading. apply
     * writes asynchronously, and an empty name is never recorded.
     */
    private static void markNotFound(Context context, String file) {
        if (file == null || file.length() <= 0)
            return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + file, true);
        editor.apply();
    }

    /**
     * Handles loader results for two kinds of request: normal loads from startLoader and
     * merge-and-delete loads from mergeAndDelete, told apart by EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev679314.app844633.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Every LOADED broadcast without a file name is ignored.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0)
                    return;
                // A merge-and-delete LOADED for the current name, or for a name with no map in the
                // workspace, matches no branch and is dropped without a broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // delete old map, in background
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        // The loaded old map is taken from the workspace under its own name.
                        AudioCacheMap cache = getCacheMap(filename);
                        if (cache != null) {
                            // merge cache data into current
                            // first ensure we're pointing to correct callbacks
                            cache.mapListener = mapListener;
                            // The old map is about to become the current map, so it needs this
                            // service's listener and callback before its first change.
                            cache.callback = mapCallback;
                            // The old map absorbs the current map's entries and then replaces it,
                            // stored under currentFile; the object formerly current is dropped.
                            if (cache != currentMap && currentMap != null) {
                                cache.mergeFrom(currentMap);
                            }
                            currentMap = cache;
                            // make sure currentMap is updated in array
                            putCacheMap(currentFile, currentMap);

                            // delete map file if exists
                            File file = getFileStreamPath(filename);
                            // The old map file is deleted in the background and the result is
                            // ignored; the map contents already live on under currentFile.
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) { }
                                }).execute(path);
                            }
                            // Marked not found so a later mergeAndDelete of the same name starts
                            // no loader.
                            markNotFound(AudioCacheService.this, filename);

                            // remove from cache array of maps
                            if (filename != null && filename.length() > 0) {
                                if (cacheMaps != null) {
                                    // The old name leaves the workspace, so getCacheMap for it now
                                    // returns null.
                                    cacheMaps.remove(filename);
                                }
                            }
                            // we just changed the map
                            lastChangeTime = System.currentTimeMillis();
                            // LOADED is broadcast with the old name; loadingFile is left alone
                            // because this load never went through startLoader.
                            broadcastLoaded(filename);
                            return;
                        }
                    }
                }
                else if (filename.equals(currentFile)) {
                    // With merge on, a workspace map for this name that is a different object from
                    // currentMap takes in currentMap's entries, for example statuses set while the
                    // load ran, and becomes current.
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingFile))
                        pendingFile = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared only after the broadcast; LOADED for a name other than currentFile
                    // does not reach this branch.
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev679314.app844633.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Cancellation is reported only for the name being loaded; stale cancels for other
                // names are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev679314.app844633.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file during merge-and-delete is not an error for listeners; it is only
                // recorded, so the next merge request for it is skipped.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev679314.app844633.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors while loading a map for merge-and-delete are dropped silently; only a
                // failed normal load of loadingFile is broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * All three saver outcomes clear savingFile and start a deferred load, but only SAVED advances
     * lastSaveTime, so after a cancelled or failed save the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev679314.app844633.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Results for names other than savingFile are ignored, so an earlier save cannot
                // clear the gate of a later one.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // Now that the saver is done, a load deferred behind this save can start.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev679314.app844633.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev679314.app844633.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                       startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Routes FileDownloader broadcasts. Each carries, in EXTRA_AUDIO_CACHE_FILENAME, the name of
     * the map that was current when download queued it; currentMapFile says whether that map is
     * still current. When it is not, the current map is still updated if it marks the uri as
     * downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean currentMapFile = false;
            if (filename != null && filename.equals(currentFile)) {
                currentMapFile = true;
            }

            if ("com.mivorio.dev679314.app844633.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // set map status
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // The uri is re-added to pendingDownloads; a set makes a repeat add harmless.
                if (currentMapFile || currentMap.isDownloaded(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            else if ("com.mivorio.dev679314.app844633.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (currentMapFile || currentMap.isDownloaded(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marked downloaded before the status change, so anything reacting to
                    // DOWNLOADED sees the flag already set.
                    currentMap.setDownloaded(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // For a map that is not current, the updater's SAVED broadcast starts playback.
                    if (autoPlay && currentMapFile) {
                        // Playback starts here only for the current map; a send on a cancelled
                        // PendingIntent is ignored.
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Computed before the uri is removed from pendingDownloads, because after
                    // removal isPendingDownload would always return false.
                    boolean copyToCurrent = (currentMapFile || isPendingDownload(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        // The set is dropped when empty; isPendingDownload treats null as empty.
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (copyToCurrent) {
                        // Only downloads counted by this service lower the count. At zero, clamped
                        // so extra results cannot go negative, the map is saved if changed and the
                        // foreground notification is removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for a map that is no longer current is written into that map's file
                // by AudioCacheUpdater; this also runs when the current map was updated above.
                if (! currentMapFile) {
                    // update the downloaded state in the map the download belongs to
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && filename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0
                            &&
                            toPath != null && toPath.length() > 0
                    ) {
                        Intent updateIntent = new Intent("com.mivorio.dev679314.app844633.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // All original extras are copied, so the autoplay flag and PendingIntent
                        // reach the updater and come back in its SAVED broadcast.
                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updateIntent.putExtra("com.mivorio.dev679314.app844633.extra.KEY", fromUri);
                        updateIntent.putExtra("com.mivorio.dev679314.app844633.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if ("com.mivorio.dev679314.app844633.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // set map progress
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (currentMapFile || currentMap.isDownloaded(fromUri)) {
                    // Missing extras default to 0, giving a notification whose progress bar has
                    // maximum 0.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    // show only the file name part of the path
                    String displayName;
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown: "/sdcard/cache/a/track.mp3" gives
                    // "track.mp3". A backslash is looked for only when there is no slash, and a
                    // path with neither separator is shown whole.
                    if (toPath != null) {
                        displayName = toPath;
                        int i = displayName.lastIndexOf('/');
                        if (i < 0)
                            i = displayName.lastIndexOf('\\');
                        if (i >= 0)
                            displayName = displayName.substring(i + 1);
                    }
                    else {
                        displayName = "";
                    }

                    // The shared builder keeps this text and progress, so a later build that does
                    // not reset them shows the old values.
                    Notification notification = getNotificationBuilder()
                                    .setContentText(displayName)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                    // The same id as the foreground notification from download, so each progress
                    // report updates that notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev679314.app844633.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // set map status
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (currentMapFile || currentMap.isDownloaded(fromUri)) {
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Same bookkeeping as a finished download: the uri leaves the pending set and
                    // the count drops, with save and stop at zero.
                    if (currentMapFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev679314.app844633.FileDownloader.broadcast.ERROR".equals(action)) {
                // set map status
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (currentMapFile || currentMap.isDownloaded(fromUri)) {
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // When the downloader supplies a message, it is broadcast in EXTRA_FILE with
                    // no EXTRA_ERROR_MESSAGE; otherwise the generic error with an empty EXTRA_FILE
                    // is sent.
                    String id = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (id != null && id.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(AudioCacheService.EXTRA_FILE, id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();
                    if (currentMapFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes downloads handed to AudioCacheUpdater for maps that were no longer current. Every
     * outcome for a uri still in pendingDownloads lowers activeDownloads; outcomes for other uris
     * are ignored, except that SAVED still autoplays and broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev679314.app844633.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev679314.app844633.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.mivorio.dev679314.app844633.extra.PATH");

                // Autoplay happens whether or not the uri is pending, because the extras came from
                // the original download request.
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignored
                        }
                    }
                }

                // A uri this service no longer counts gets only the DOWNLOADED broadcast, so
                // activeDownloads is not lowered twice for one download.
                if (!isPendingDownload(key)) {
                    broadcastDownloaded(key, path);
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                broadcastDownloaded(key, path);
                activeDownloads--;
                // The last outstanding download saves the current map if changed and leaves the
                // foreground.
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.mivorio.dev679314.app844633.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev679314.app844633.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // Cancel and error outcomes for uris this service does not track send nothing and
                // change nothing.
                if (!isPendingDownload(key))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.mivorio.dev679314.app844633.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev679314.app844633.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (!isPendingDownload(key))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    // broadcast stuff
    LocalBroadcastManager broadcastManager;

    // for all changes to any map
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        // Reports deletion results from any map holding this listener: DELETED on success,
        // otherwise ERROR with the uri and a message naming the path.
        @Override
        public void onFileDeleted(String fromUri, String path, boolean success) {
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, path));
         }
    };

    // only for current map
    private Callback mapCallback = new Callback() {
        // Attached only to the current map, so only its changes stamp lastChangeTime and become
        // STATUS_CHANGE broadcasts carrying the status name and the uri.
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            // This timestamp is what makes hasUnsavedChanges true and lets saveIfChanged trigger a
            // save.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            // set the associated action
            broadcast.setAction(STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // attach the EXTRAs
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, file);
            // send the broadcast
            broadcastManager.sendBroadcast(broadcast);

            // forward to service listener
            if (listener != null)
                listener.onStatusChanged(file, status);
        }
    };


    /**
     * Built with mapListener at construction; onCreate attaches mapCallback, and onDestroy
     * detaches both and sets the field to null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);
    /**
     * Uris queued by this service and not yet settled; null rather than empty when none remain.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per queued download and lowered by each settled pending download; 0 means
     * the service may leave the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once on the "audio_cache" channel created in onCreate and reused for every
     * notification; callers change only the content text and progress on the shared instance.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Returns true when the uri is already pending, already cached with an existing file, or newly
     * queued; false when there is no map, the uri is empty, or there is no network. Example: an
     * uncached uri while online becomes QUEUED, activeDownloads goes from 0 to 1, the service
     * enters the foreground and FileDownloader receives the request.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already queued is not queued again, so each pending uri is counted only once in
        // activeDownloads.
        if (isPendingDownload(fromUri))
            return true;

        if (currentMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // Unless overwrite is set, a cached entry whose file still exists ends the request: status
        // READY and ALREADY_IN_CACHE with the stored path. If the file is gone, the request falls
        // through to a new download.
        if (! overwrite && currentMap.contains(fromUri)) {
            String path = currentMap.getPath(fromUri);
            if (new File(path).exists()) {
                // already in the cache
                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                // notify
                Intent broadcast = new Intent();
                // set the associated action
                broadcast.setAction(ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // attach the EXTRAs
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_TO_PATH, path);
                // send the broadcast
                broadcastManager.sendBroadcast(broadcast);
                return true;
            }
        }

        // Offline, nothing is queued and no status changes.
        if (NetworkState.isConnected()) {
            // start foreground service
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count rises and the service goes foreground only for a queued download, whose
            // receiver paths lower the count again.
            activeDownloads++;
            // Entering the foreground keeps the service running while the download proceeds; the
            // receivers call stopForeground once the count falls back to 0.
            startForeground(R.id.audio_download_notification, notification);

            // get url and destination path
            String toPath = null;
            // The status is set before the path, so listeners hear about the queued download
            // first.
            currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            File file = new File(currentMap.cacheDirectory());
            // The cache directory is created if missing, so the downloader can write to the new
            // path.
            file.mkdirs();
            // A fresh path is assigned on every queued download, replacing any stored path.
            toPath = currentMap.newPath(fromUri);
            currentMap.setPath(fromUri, toPath);

            // queue the download
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH,
                    currentMap.getPath(fromUri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            // Tags the request with the current map's name; the receivers compare it with
            // currentFile to see whether the map changed meanwhile.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            long timestamp = System.currentTimeMillis();
            // Timestamped with the queue time in ms.
            intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, timestamp);
            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimes = new ArrayList<String>();
            unacceptableMimes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimes);
            startService(intent);

            // remember queued uri
            addPendingDownload(fromUri);
            return true;
        }

        return false;
    }

    // call only for current map
    public final boolean downloadDefault(String from) {
        // Plain download: keeps an existing cached file, with no autoplay and no PendingIntent.
        return download(from, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() <= 0)
            return;

        // Only QUEUED or DOWNLOADING items get a CANCEL request; for any other status the call
        // does nothing. The map status changes later, through the receiver's CANCELLED branch.
        CacheItem.Status status = currentMap.getStatus(fromUri);
        // if Cancelable state
        if (status == CacheItem.Status.QUEUED
                || status == CacheItem.Status.DOWNLOADING) {
            // request cancellation of the download
            Intent intent = new Intent("com.mivorio.dev679314.app844633.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            long timestamp = System.currentTimeMillis();
            intent.putExtra(EXTRA_TIMESTAMP, timestamp);

            // Carries the current map name so the resulting broadcast can be matched to the right
            // map.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

            startService(intent);
            return;
        }
    }

    /**
     * Returns false without a map, without a uri, offline, or when the uri is not in the map;
     * otherwise true, even when the stored path is empty and nothing changes.
     */
    public final boolean deleteCached(final String from) {
        if (currentMap == null || from == null || from.length() <= 0)
            return false;
        if (! NetworkState.isConnected())
            return false;
        if (! currentMap.contains(from)) {
            return false;
        }
        final String path = currentMap.getPath(from);
        if (path != null && path.length() > 0) {
            // An existing file is deleted in the background and the map is updated only in the
            // callback, so isDownloaded stays true until then.
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            currentMap.setDownloaded(from, false);
                            currentMap.setStatus(from, CacheItem.Status.READY);
                            broadcastDeleted(from, path);
                        } else
                            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
                return true;
            } else {
                // When the file is already gone, the entry is reset to not downloaded and READY at
                // once, without a DELETED broadcast.
                currentMap.setDownloaded(from, false);
                currentMap.setStatus(from, CacheItem.Status.READY);
            }
        }
        return true;
    }

    public final void setAutoplay(String from, boolean autoplay) {
        if (currentMap == null)
            return;
        // set map status
        currentMap.setDownloaded(from, autoplay);
    }

    public final void setStatus(String from, CacheItem.Status status) {
        if (currentMap == null)
            return;
        // set map status
        currentMap.setStatus(from, status);
    }

    public final void setProgress2(String from, int progress) {
        if (currentMap == null)
            return;
        currentMap.setProgress(from, progress);
    }

    /**
     * Without a map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String from) {
        if (currentMap != null)
            return currentMap.getItem(from);
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String from) {
        if (currentMap != null)
            return currentMap.isDownloaded(from);
        return false;
    }

    /**
     * Tests only whether the map has an entry, not whether its file exists on disk.
     */
    public final boolean isInCache(String fromUri) {
        if (currentMap != null)
            return currentMap.contains(fromUri);
        return false;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCachedPath(String from) {
        if (currentMap != null)
            return currentMap.getPath(from);
        return "";
    }

    /**
     * The full path of a file in the cache directory, from its file name.
     */
    public final String getCachePath(String fileName) {
        // Joins the map's cache directory and the name: directory "/data/cache" and "a.mp3" give
        // "/data/cache/a.mp3".
        if (currentMap != null)
            return new File(currentMap.cacheDirectory(), fileName).getPath();
        return "";
    }

    /**
     * Records where playback of a track stands, in milliseconds.
     */
    public final void setPosition(String from, int position) {
        if (currentMap == null)
            return;
        currentMap.setPosition(from, position);
    }

    /**
     * Loads the named map in the background and, when LOADED arrives, merges the current map into
     * it, makes it current under currentFile, and deletes the old file. The name must not be null.
     * Names marked not found and the current name start nothing.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            // be sure we're not trying to load a non-existent file
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    // A name recorded by markNotFound starts no loader, so a missing old map is
                    // not searched for again.
                    notFound = settings.getBoolean("notfound_" + filename, false);
                }
            }
            if (! notFound) {
                if (! filename.equals(currentFile)) {
                    // merge cache data into current
                    // load map from disk, in background
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    // pass file name to load
                    loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    loadIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                    // Started directly rather than through startLoader, so loadingFile is
                    // untouched and this load can run alongside a normal load.
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Example: the current map is "a" and switchFile("b") is called; "a" is put in the workspace
     * and saved, then "b" becomes current, taken from the workspace without merging, or created
     * empty with a loader started. With no current name yet, "b" is adopted with merging and
     * nothing is saved.
     */
    public final void switchFile(String filename) {
        if (filename.length() <= 0)
            return;
        // With no map at all, nothing is stored or saved and setCurrentFile runs directly.
        if (currentMap != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }

            // store the current file
            putCacheMap(currentFile, currentMap);

            // save audio data to disk
            saveCache(currentFile);
        }
        setCurrentFile(filename, false);
    }

    /**
     * Saves the current map under the given name through startSaver, with the same guards.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Makes the named map current. A workspace entry is reused, with merge taking in the previous
     * map's entries; otherwise a new empty map is registered and loaded from disk. Both paths
     * attach mapListener and mapCallback.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.callback = mapCallback;
            // The empty map is registered under its name before the loader starts, so the
            // workspace already has an entry for the name while the load runs.
            putCacheMap(filename, currentMap);

            // get cache from disk
            // load map from disk, in background
            startLoader(filename);
        }
        else {
            cache.mapListener = mapListener;
            cache.callback = mapCallback;
            // merge cache data into current
            if (merge && currentMap != null && cache != currentMap) {
                // Merging into the same object would be pointless, so it is skipped when cache is
                // already currentMap.
                cache.mergeFrom(currentMap);
            }
            currentMap = cache;
        }
        // Set last, after currentMap, so both fields name the same map once the method returns.
        currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change stamped in the same millisecond as the recorded save start
        // does not count as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Saves the current map under currentFile only when changes are unsaved; startSaver
        // ignores an empty currentFile.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, currentMap);
        }
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used for load and save failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the uri in EXTRA_FILE and a readable message in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, from);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use; ArraySet keeps each uri once.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from);
    }

    /**
     * False for a null uri or when no downloads are pending.
     */
    final boolean isPendingDownload(String from) {
        return (pendingDownloads != null
                && from != null
                && pendingDownloads.contains(from));
    }

    /**
     * Carries the map name a download belongs to, set by download and cancelDownload and read by
     * FileDownloaderReceiver.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.mivorio.dev679314.app844633.extra.AUDIO_CACHE_FILENAME";

    @Override
    public boolean onUnbind(Intent intent) {
        return true;    // ensures onRebind is called
    }

    /**
     * Sets up broadcastManager before any receiver or callback can broadcast, creates the
     * notification channel, makes sure a map with mapCallback exists, and registers the four
     * receivers with their action filters. Each registration resets its gate field to "".
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Low importance with lights, vibration and badge off keeps the progress notification
            // quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // A map equal to the EMPTY constant is replaced by a fresh one before mapCallback is
        // attached, so the shared constant never holds this service's callback.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.callback = mapCallback;

        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.mivorio.dev679314.app844633.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.mivorio.dev679314.app844633.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.mivorio.dev679314.app844633.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.mivorio.dev679314.app844633.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.mivorio.dev679314.app844633.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev679314.app844633.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev679314.app844633.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev679314.app844633.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev679314.app844633.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev679314.app844633.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev679314.app844633.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev679314.app844633.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev679314.app844633.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev679314.app844633.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev679314.app844633.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so results arriving during shutdown no longer change
     * fields. The final saveIfChanged therefore starts a saver whose result this instance never
     * sees. The callbacks are detached last, so a map left in the workspace no longer points at
     * this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save audio data to disk
        saveIfChanged();

        if (currentMap != null) {
            currentMap.callback = null;
            currentMap.mapListener = null;
        }
        currentMap = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent must carry an action; unknown actions fall through and only return.
        String action = intent.getAction();
        if (action.equals(START)) {
            // nothing to do
        }
        else if (action.equals(SAVE_CACHE)) {
            // Without a name, SAVE_CACHE falls back to currentFile; with neither, startSaver
            // ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Reads as (onlyIfChanged && hasUnsavedChanges()) || !onlyIfChanged: without the flag
            // the map is always saved, with it only when lastChangeTime > lastSaveTime.
            if (onlyIfChanged && hasUnsavedChanges() || ! onlyIfChanged)
                saveCache(filename);
        }
        else if (action.equals(LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // Without a name, LOAD_CACHE falls back to currentFile; startLoader ignores an empty
            // name or the name already loading.
            startLoader(filename);
        }
        else if (action.equals(SET_ITEM)) {
            // not handled
        }
        else if (action.equals(DOWNLOAD)) {
            // Missing boolean extras default to false, so a plain DOWNLOAD intent keeps an
            // existing cached file and does not autoplay.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        }
        else if (action.equals(DELETE)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

}
