/*
 * Handles each request on the IntentService worker thread, one at a time. The track, its asset
 * folder and the sound type come from extras named with PREFIX, and the type defaults to
 * TYPE_RINGTONE. An asset track is copied from the app's assets, and any other track is fetched
 * with HttpFetcher. Any IOException or RuntimeException in a step turns the result into ERROR.
 * Either way exactly one local broadcast, PREFIX plus the result with the default category, is
 * sent, so listeners must register through LocalBroadcastManager.
 */
package com.mivorio.dev679314.app844633;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track is copied into
 * the shared storage folder for that kind of sound, added to the MediaStore as one, and set as the
 * default. RINGTONE_SET is broadcast when done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and reply action starts with this string.
     */
    private static final String PREFIX = "com.mivorio.dev679314.app844633.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // TYPE_ALARM goes to Alarms and TYPE_NOTIFICATION to Notifications; any other value,
            // TYPE_RINGTONE included, goes to Ringtones.
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // The result is ignored; if the folder cannot be made, writing the file below fails
            // and ends as ERROR.
            directory.mkdirs();
            // An asset track is named after the last part of its url, and a remote one after the
            // name URLUtil guesses from the url, so ".../ep12.mp3" gives "ep12.mp3". A file of
            // that name already there is overwritten.
            File file = new File(directory, item.isAsset() ? new File(item.url).getName()
                    : URLUtil.guessFileName(item.url, null, null));
            if (item.isAsset())
                copy(getAssets().open(item.assetPath(folder)), file);
            else
                HttpFetcher.download(item.url, file, "audio/*", Collections.singleton("text/html"), new HttpFetcher.ProgressListener() {
                    @Override
                    public boolean onProgress(long bytesReceived) {
                        return false;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }

                    @Override
                    public int getChunkSize() {
                        return Integer.MAX_VALUE;
                    }
                });

            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For each of the three known types exactly one of these flags is true; any other type
            // value sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath picks the internal or external media table from where the file
            // lies.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // insert returns null when the row is refused, and this routes that case into the same
            // ERROR reply as other failures.
            if (uri == null)
                throw new IOException("The media store did not take " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies in 8192-byte chunks and closes both streams in the finally block, so the caller hands
     * ownership of in to this method.
     */
    private static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } finally {
            out.close();
            in.close();
        }
    }
}
