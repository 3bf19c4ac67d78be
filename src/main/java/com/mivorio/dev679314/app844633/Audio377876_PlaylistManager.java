/*
 * Runs playlist work (loading a playlist file, expanding the current playlist from string-array
 * resources, and saving) one intent at a time on the IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent picks the branch from the intent action, and each
 * branch records its progress through setStatus. setStatus keeps the status in a volatile field
 * and also in private SharedPreferences, so static helpers such as getStatus can query it from any
 * ContextWrapper. The last loaded or expanded playlist lives in a static field shared with other
 * components. A cancel intent is acted on in onStartCommand, which runs on the main thread, so it
 * can flag a loader or expander while the worker is still busy.
 */
package com.mivorio.dev679314.app844633;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377876_PlaylistManager extends IntentService {
    // The IntentService "actions"
    private static final String ACTIONS_PREFIX = "com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.";
    public static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    /**
     * ACTION_SAVE is private, so only code inside this class can name this action.
     */
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    // The IntentService "extras"
    private static final String EXTRAS_PREFIX = "com.mivorio.dev679314.app844633.PlaylistManager.extra.";
    /**
     * Used as the input file for LOAD and SAVE, as the target file when saving after EXPAND, and
     * echoed back in the result broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
    /**
     * A zero or negative age turns off the staleness check. An intent without this extra gets one
     * day (see onHandleIntent).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
    /**
     * Each of these names a string-array resource read during EXPAND. A missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";


    // The Android local broadcasts on the LocalBroadcastManager
    public static final String BROADCAST_PREFIX = ACTIONS_PREFIX + "broadcast.";
    /**
     * An ERROR broadcast always carries EXTRA_STATUS with the current status name, plus the
     * filename or playlist id when the failing branch knows them.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * This preferences file holds a single "STATUS" key, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev679314.app844633.Audio377876.PlaylistManager";

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio377876_PlaylistManager() {
        super("Audio377876_PlaylistManager");
    }


    /**
     * These fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    // Put the last loaded playlist here so all services, activities can get at it without having to reload
    private static Playlist currentPlaylist;

    // Helper method for creating the load intent.
    static Intent createLoadIntent(Context context, String filenameToLoad) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio377876_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameToLoad);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 means the cached copy is never treated as stale
        return intent;
    }

    /**
     * Load a playlist from the given file
     * @param filename The full filename of the playlist to load
     * @param maxAgeOfCachedPlaylistMs If positive and the cached copy is older than this (or dated in
     *                                 the future), this method returns a null playlist and leaves
     *                                 the status set to STALE
     * @return The Playlist instance created from the contents of the playlist file, or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeOfCachedPlaylistMs) {
        // Returns null when the file is missing, unreadable, stale or cancelled, and records which
        // of these happened in the status. A cancelled loader sets no status here, so the status
        // stays LOADING and the caller then reports CANCELLED_LOADING.
        Playlist playlist = null;
        // Storing the loader in the field lets onStartCommand and onDestroy reach it while load()
        // is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load(), so time spent reading the file does not count
                // toward the age.
                long loadStarted = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    if ((maxAgeOfCachedPlaylistMs > 0)) {
                        // Example: maxAge 86400000, loadStarted 1000000000, cacheTime 900000000
                        // gives an age of 100000000, which exceeds 86400000, so the status becomes
                        // STALE. A cacheTime later than loadStarted makes the age negative, which
                        // is also stale.
                        long age = loadStarted - loader.cacheTime;
                        if ((age < 0 || age > maxAgeOfCachedPlaylistMs)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before the caller stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasError()) {
                    // The file was read but holds no playlist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, and returns UNKNOWN if none has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                returnStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnStatus;
    }

    @SuppressWarnings("unused")
    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING. A successful write sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist p, String filenameToSave) {
        boolean unableToSave = false;
        if (p != null && filenameToSave != null && !"".equals(filenameToSave)) {
            // While the status is SAVING, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced with a loader wrapping p, so a cancel during the save reaches
            // this loader.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filenameToSave);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filenameToSave);
                    broadcaster.sendBroadcast(intent);
                }
                catch (IOException e) {
                    unableToSave = true;
                    e.printStackTrace();
                }
            }
        }
        else {
            unableToSave = true;
        }
        if (unableToSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so ERROR_SAVING has to be set before this
            // call.
            broadcastError(filenameToSave, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", statusToSet.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field's current value, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @SuppressWarnings("unused")
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other components check whether a load or expand is under way without binding to the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcaster is ready before any branch
        // sends a broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running loader work unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly, which its isCancelled() check
            // can then see.
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }
        // Call the superclass's onDestroy() to handle our destruction
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Setting LOADING first makes the work visible to getStatus pollers before the file is
            // opened. The branch ends in exactly one broadcast: LOADED, NOT_LOADED or ERROR.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns off the age check. An intent without the
                // extra gets 86400000 ms, which is 24 hours.
                long maxAgeOfCachedPlaylistMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day
                if (filenameToLoad != null && !"".equals(filenameToLoad)) {
                    Playlist playlist = loadPlaylist(filenameToLoad, maxAgeOfCachedPlaylistMs);
                    // This is checked after loading because a cancel can arrive on the main thread
                    // while load() runs.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Success!
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason that loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameToLoad, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameToLoad, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source playlist is captured once, so the id reported in errors is the id of
                // the playlist being expanded even if currentPlaylist changes.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String originalPlaylistId = null;
                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off even when the flag is true. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent ran stops the work here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so onStartCommand and onDestroy
                            // can cancel it during expand().
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] tracktypes = resources.getStringArray(typesResId);
                                // The new playlist keeps the source's creator, image, annotation
                                // and info, alongside its id and title.
                                expander.creator = originalPlaylist.creator;
                                expander.image = originalPlaylist.image;
                                expander.annotation = originalPlaylist.annotation;
                                expander.info = originalPlaylist.info;
                                expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // A cancel that happened during expansion takes precedence over any result
                    // that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, and this happens before
                            // currentPlaylist switches to it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Success!
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist is stored before the broadcast, so receivers
                                // read the expanded version.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so listeners see
                            // EXPANDED and then SAVING, followed by SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist was most recently loaded or expanded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the cancel arrives, so it can stop a loader or
        // expander while the worker thread is busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass queues the intent for onHandleIntent, and the cancel action does nothing
        // further there.
        return super.onStartCommand(intent, flags, startId);
    }
}
