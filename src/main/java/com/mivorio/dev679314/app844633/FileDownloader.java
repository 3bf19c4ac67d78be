package com.mivorio.dev679314.app844633;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    //broadcast action constants
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev679314.app844633.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.mivorio.dev679314.app844633.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev679314.app844633.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev679314.app844633.FileDownloader.broadcast.ERROR";
    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev679314.app844633.FileDownloader.broadcast.DOWNLOADED";
    //intent action constants
    static final String ACTION_CANCEL = "com.mivorio.dev679314.app844633.FileDownloader.action.CANCEL";
    //intent extra constants
    static final String EXTRA_FROM_URI = "com.mivorio.dev679314.app844633.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev679314.app844633.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev679314.app844633.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev679314.app844633.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev679314.app844633.extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev679314.app844633.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev679314.app844633.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev679314.app844633.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev679314.app844633.extra.ERROR_MESSAGE";
    //communication
    LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand reads them on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /** Set once onStartCommand has told of the cancel, so onHandleIntent does not tell it again. */
    private volatile boolean cancelBroadcast;
    ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the specified file to the given file or directory.
     * Passing a file to toPath will overwrite the specified file.
     * Passing a directory to toPath will download the file to that directory and use a filename guessed from the url.
     * If the target file exists and overwrite is disabled, the file will not be downloaded.
     * In which case the file will be returned immediately.
     *
     * @param fromUri url to download from
     * @param toPath file or directory to download file to
     * @param acceptHeader Accept header to request
     * @param unacceptableMimeTypes mime types to reject
     * @param overwrite overwrite existing file
     * @param intent the original intent used to start the service
     *
     * @return File   downloaded file, or null on error
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        /* ----- Validate Input ----- */
        if (fromUri == null || toPath == null)
            return null;

        /* ----- Target ----- */
        File toFile;
        File toDir = new File(toPath); //if the path is a directory, the target filename is guessed from the url
        if (toDir.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This is a runtime exception and is not caught below, so it ends onHandleIntent
                // without an error broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                toFile = new File(toDir, filename);
            }
        } else {
            toFile = new File(toPath);
        }

        /* ----- Overwrite Disabled and File Exists ----- */
        if (!overwrite && toFile.exists()) {
            //return the existing file without downloading it again
            return toFile;
        }

        /* ----- Wi-Fi Lock ----- */
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is not reference counted, so one release frees it no matter how many acquires
        // happened. The tag only labels the lock.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
            wifiLock.setReferenceCounted(false);
            try {
                // Some devices refuse the lock. The download then continues without it instead of
                // failing.
                wifiLock.acquire();
            } catch (UnsupportedOperationException uoe) {
                uoe.printStackTrace();
            }
        }

        try {

            /* ----- Notify Starting Download ----- */
            String toFilePath = toFile.getAbsolutePath();
            Intent downloading = new Intent();
            downloading.setAction(BROADCAST_DOWNLOADING);
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloading.putExtras(intent.getExtras());
            }
            downloading.putExtra(EXTRA_FROM_URI, fromUri);
            downloading.putExtra(EXTRA_TO_PATH, toFilePath);
            // LocalBroadcastManager delivers only inside this process, so every listener must
            // register with the same manager obtained in onCreate.
            broadcastManager.sendBroadcast(downloading);

            /* ----- Download File ----- */
            reporter = new ProgressReporter(fromUri, new Intent(intent));
            // This blocks on the IntentService worker thread. Cancellation is observed only
            // through the reporter's return value.
            HttpFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
            return toFile;

        } catch (IOException ioe) {

            /* ----- Error Downloading File ----- */
            ioe.printStackTrace();
            broadcastError(fromUri, ioe.getMessage(), intent);

        } finally {

            /* ----- Release Wi-Fi Lock ----- */
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

        }

        //nothing downloaded
        return null;
    }

    /**
     * Broadcasts an CANCELLED action.
     *
     * @param fromUri url being download
     * @param intent the original intent used to start the service
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(FileDownloader.BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent);
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Broadcasts an ERROR action.
     *
     * @param fromUri url being download
     * @param message error message
     * @param intent  the original intent used to start the service
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(FileDownloader.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /* ----- Overridden Methods ----- */

    @Override
    public void onCreate() {
        super.onCreate();

        /* ----- Local Broadcaster Manager ----- */
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* ----- Cancel ----- */
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand and is no download
        if (FileDownloader.ACTION_CANCEL.equals(intent.getAction()))
            return;

        /* ----- Get Intent Extras ----- */
        fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        // A missing timestamp becomes 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

        /* ----- Validate Parameters ----- */
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        /* ----- Perform Download ----- */
        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        /* ----- Canceled? ----- */
        if (cancelled) {
            if (!cancelBroadcast)
                broadcastCancelled(fromUri, intent);
            return;
        }

        /* ----- Return Result ----- */
        if (downloaded != null) {
            String downloadedPath = downloaded.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            String action = intent.getAction();
            if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                //without a fromUri, cancel unconditionally; otherwise the fromUri must match and
                //the timestamp is either missing or the request to cancel isn't older than this task's timestamp
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri)
                        && (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp))) {
                    /* ----- Cancel ----- */
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    //notify
                    broadcastCancelled(this.fromUri, intent);
                    cancelBroadcast = true;
                    //stop this service
                    stopSelf();
                }
            }
        }
        // The cancel intent still goes to the superclass, so it is queued and later reaches
        // onHandleIntent, which skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Helper class for reporting progress of downloading a file
     * back to the caller.
     */
    private final class ProgressReporter implements HttpFetcher.ProgressListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long bytesReceived) {
            //report progress unless cancelled; the return value signals cancellation
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(FileDownloader.BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesReceived);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // Returning true tells HttpFetcher to stop. Once cancelled, no further progress
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            //5% of the total size, but at least 2 MiB
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

    }

}
