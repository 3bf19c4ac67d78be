/*
 * Handles SET_DOWNLOADED on the IntentService worker thread. It takes the named map from
 * AudioCacheService's shared table, or else reads it from its file, or else starts an empty one.
 * It then records the key's path and downloaded status, writes the file and broadcasts the result
 * locally. Like AudioCacheSaver, it runs in the foreground with the same notification.
 */
package com.mivorio.dev679314.app844633;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache map file it was queued for, when that map is no longer
 * the current one. SAVED carries every extra of the request back, the autoplay ones included;
 * ERROR carries the key.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev679314.app844633.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev679314.app844633.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_KEY = "com.mivorio.dev679314.app844633.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev679314.app844633.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request with any other action is dropped without a reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent reply = new Intent(BROADCAST_PREFIX + "SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the record starts a new map, and write
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            // A map read or created here has no callback, so the status change only reaches the
            // file.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            // Every extra of the request is copied back, so the receiver gets the key, path, file
            // name and anything else the sender added.
            reply.putExtras(intent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // On failure the action is switched to ERROR, and only the key is carried back.
            reply.setAction(BROADCAST_PREFIX + "ERROR");
            reply.putExtra(EXTRA_KEY, key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
