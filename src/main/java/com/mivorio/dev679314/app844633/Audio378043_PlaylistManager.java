/*
 * Runs playlist load, expand and save requests as queued intents on one background worker and
 * reports each outcome through local broadcasts. A load reads a cached playlist file and rejects
 * it when it is older than a given age. An expand builds a new playlist from the current one plus
 * four string-array resources. A save writes the current or just-expanded playlist to a file. The
 * current playlist lives in a static field that all these paths share, and each step records a
 * status both in a volatile field and in private shared preferences, so static helpers can check
 * progress from any context.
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

public class Audio378043_PlaylistManager extends IntentService {

    /**
     * Held statically so it outlives the service instance, which stops once its queue drains; load
     * and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist = null;

    private static final String PREFIX = "com.mivorio.dev679314.app844633.Audio378043.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev679314.app844633.Audio378043.PlaylistManager";

    public static final String BROADCAST_PREFIX = "com.mivorio.dev679314.app844633.Audio378043.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String ACTION_PREFIX = "com.mivorio.dev679314.app844633.Audio378043.PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String EXTRA_PREFIX = "com.mivorio.dev679314.app844633.PlaylistManager.extra.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * setStatus writes the literal "STATUS", which matches this key, so readStatus finds what
     * setStatus stored.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent in onStartCommand, and checked by load and expand handling;
     * nothing in this class clears it.
     */
    private volatile boolean cancelled;

     /**
      * Builds an explicit intent to this service that asks for a load with the age check turned
      * off; without this extra, onHandleIntent would fall back to a one-day limit.
      */
     static Intent createLoadIntent(Context context, String new_filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio378043_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, new_filename);
        // 0 -> don't check playlist age
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled, in
     * error or too old. A successful load also sets FRESH and hands the playlist to AudioService
     * before returning.
     */
    private Playlist loadPlaylist(String filename,
                                 long max_age_millisecs) {
        Playlist playlist = null;

        boolean do_load = false;

        // Create a loader, and load
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began rather than after a slow read.
                long s = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    do_load = true;

                    // Example: s = 10000, cacheTime = 4000 and a limit of 5000 give an age of
                    // 6000, which is over the limit, so the playlist is dropped as STALE. A
                    // cacheTime later than s gives a negative age, which is also treated as stale.
                    // A limit of zero or less skips this check.
                    long age_millisecs = s - loader.cacheTime;
                    if (max_age_millisecs > 0) {
                        if (age_millisecs < 0
                                || age_millisecs > max_age_millisecs) {
                            // Too "old"
                            do_load = false;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }

                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (do_load) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);

                }
            } catch (FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static so that code holding any context can check progress without a reference to the
     * service; it returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = w.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                playlistStatus =
                        PlaylistStatus.valueOf(
                                prefs.getString(STATUS_PREF_KEY,
                                        PlaylistStatus.UNKNOWN.name())
                        );
            }

        }
        return playlistStatus;
    }

    /**
     * Updates the in-memory status used in broadcasts, then persists its name. commit writes
     * synchronously, so a readStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",st.name());
                editor.commit();
            }

        }

    }

    public static String getPrefix() {
        return PREFIX;
    }

    public Audio378043_PlaylistManager() {
        super("Audio378043_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
     * takes effect while the worker is still busy with an earlier request. The cancel intent still
     * goes on to the queue, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();

            }
        }

        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled; otherwise an active load
        // or save is marked cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading()
                        || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }

        }

        if (expander != null) {
            if (expander.isPreparing() || expander.isExpanding()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, in arrival order, so load, expand and save
     * never overlap. Each request ends with broadcasts that describe its outcome.
     */
    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            final String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = i.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit defaults to 86400000 ms, which is 24
                // hours.
                long max_age = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age);

                    // Cancellation is checked after loading, so a cancel that arrives mid-load
                    // discards any result and reports CANCELLED_LOADING even if the load had
                    // finished.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else {
                        if (playlist != null) {

                            Intent b = new Intent();
                            b.setAction(BROADCAST_PLAYLIST_LOADED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update current
                            setCurrentPlaylist(playlist);
                            b.putExtra(EXTRA_FILENAME, filename);
                            b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(b);
                        } else {
                            Intent b = new Intent();
                            b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            b.putExtra(EXTRA_STATUS, status.name());
                            b.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(b);
                        }

                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get current playlist id
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // Each of these ids names a string array that is read below, one for each of the
                // four inputs to the expander.
                int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = i.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String new_filename = i.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty. A null
                // filename also passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean and_save = (!"".equals(new_filename))
                        && i.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                Playlist expanded_playlist= null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);
                    return;

                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title and copies
                        // its descriptive fields, so the expanded playlist keeps them while its
                        // tracks come from the resource arrays.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] fileNames = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            expander.annotation = playlist.annotation;
                            expander.album = playlist.album;
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;

                            // build produces a new Playlist; the current playlist is not replaced
                            // until the expanded branch below.
                            expanded_playlist = expander.expand(
                                            fileNames,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                    .build();

                        }
                    }
                }

                // Expander cancellation is checked first, so a cancel during expansion reports
                // CANCELLED_EXPANDING instead of a result or ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                } else if (expanded_playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This hands AudioService the expanded playlist before the current playlist is
                    // set to it below.
                    AudioService.onPlaylistExpanded(expanded_playlist);


                    if (expanded_playlist != null) {

                        Intent b = new Intent();
                        b.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update current
                        setCurrentPlaylist(expanded_playlist);
                        b.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                        broadcastManager.sendBroadcast(b);
                    }
                    // Runs after the EXPANDED broadcast, so listeners hear of the expansion first
                    // and then of SAVED or an error.
                    if (and_save) {
                        savePlaylist(expanded_playlist , new_filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current when this intent is handled, which may be
                // one set by an earlier load or expand in the queue.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        i.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename. Otherwise it writes
     * through a new loader, which replaces any earlier one so that cancel and onDestroy act on
     * this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(
                            this,
                            filename);
                    // SAVED and its broadcast follow only a save call that returned without
                    // throwing; an IOException reports ERROR_SAVING instead.
                    setStatus(PlaylistStatus.SAVED);

                    Intent b = new Intent();
                    b.setAction(BROADCAST_PLAYLIST_SAVED);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(b);

                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);

                }

            }
        }
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell the kinds of
     * failure apart; the filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            b.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(b);

    }

    /**
     * Shared with other classes in the package; it returns null until a load or expand has
     * succeeded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written by any instance,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper w) {
        boolean loadingOrExpanding = false;

        PlaylistStatus playlistStatus = readStatus(w);
        if (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper w) {
        return readStatus(w) == PlaylistStatus.EXPANDING;
    }

    /**
     * Same persisted check as isLoadingOrExpanding, but it matches SAVING instead of LOADING.
     */
    static boolean isSavingOrExpanding(ContextWrapper w) {
        boolean savingOrExpanding = false;

        PlaylistStatus playlistStatus = readStatus(w);
        if (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }


}
