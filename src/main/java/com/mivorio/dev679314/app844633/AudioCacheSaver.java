package com.mivorio.dev679314.app844633;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService put into its shared table under the file name, and
 * broadcasts SAVED or ERROR. It is started as a foreground service, so it goes to the foreground
 * at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev679314.app844633.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that writes a cache map, on AudioCacheService's channel.
     */
    static Notification savingNotification(Context context) {
        // setOnlyAlertOnce keeps repeated posts of this notification from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per instance; IntentService works through queued intents in that one
        // instance under one notification.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    @Override
    public void onDestroy() {
        // The notification goes when the queue is empty and the service is destroyed.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        // The map comes from the shared table, not from the intent. Nothing stored under the name
        // gives ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null)
                throw new IOException("No cache map for " + filename);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Unlike the loader's reply, this one carries no merge flag.
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
