/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome is reported to the app
 * through local broadcasts carrying status, filename or playlist id. The working playlist lives in
 * a static field, so EXPAND and SAVE act on whatever an earlier LOAD or a caller of
 * setCurrentPlaylist left there. Every step persists its status to SharedPreferences, which the
 * static is* helpers read without a running instance. A CANCEL intent is handled in onStartCommand
 * on the main thread and sets volatile flags that the worker checks between steps.
 */
package com.mivorio.dev679314.app844633;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377723_PlaylistManager extends IntentService {
    /**
     * Root for both the public broadcast actions and the private command actions, so the two sets
     * never collide with other apps' strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev679314.app844633.Audio377723.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sent by broadcastError with EXTRA_STATUS always set, plus EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID when they are non-null.
     */
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Command actions are matched in onHandleIntent and onStartCommand; buildLoadIntent is the
     * shown way to create the LOAD intent.
     */
    private static final String ACTION_BASE = ACTION_PREFIX + "action."; // action prefix
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /**
     * Holds the last status under PREF_STATUS, so it stays readable after the service instance is
     * destroyed.
     */
    private static final String PREFS_NAME = "com.mivorio.dev679314.app844633.Audio377723.PlaylistManager"; // SharedPreferences file name
    private static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_BASE = "com.mivorio.dev679314.app844633.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Missing extra means 86400000 ms (24 hours); 0 turns the age check off in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    /**
     * Ignored when EXTRA_FILENAME is empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * Static so it outlives the service instance, which is destroyed once its queue drains; a
     * later EXPAND or SAVE in a new instance still finds it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker writes it while onDestroy reads it on the main thread;
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Returns UNKNOWN when the key was never written; the stored string must be a PlaylistStatus
     * name, as setStatus writes, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREF_STATUS))
                result = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These three are volatile because the worker assigns them while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL and never cleared for this instance; LOAD checks it after loading, EXPAND
     * before expanding, SAVE not at all.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio377723_PlaylistManager() {
        super("Audio377723_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so teardown does not cancel a save in
        // progress; otherwise an active loader is marked CANCELLED.
        if (!PlaylistStatus.SAVING.equals(status) && (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isPreparing()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default 86400000 ms is one day; buildLoadIntent passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel signals discards the result, even a loaded playlist
                    // for which loadPlaylist already set FRESH and notified AudioService; status
                    // is then overwritten with CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intentPlaylistLoaded = new Intent();
                                intentPlaylistLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only on success; a failed load keeps
                                // the previous one.
                                currentPlaylist = playlist;
                                intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                                intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intentPlaylistLoaded);
                            }
                        } else {
                            // A null playlist without cancellation means loadPlaylist set STALE,
                            // NOT_FOUND or ERROR_LOADING, and the status extra lets receivers tell
                            // these apart.
                            final Intent intentPlaylistNotLoaded = new Intent();
                            intentPlaylistNotLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intentPlaylistNotLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot, so a concurrent setCurrentPlaylist cannot change the
                // playlist mid-expansion.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four ids must be passed: the default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Empty filename disables the save; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any expander exists; the return skips the post-expansion
                    // cancel check below.
                    if (cancelled /* Don't attempt to expand the Playlist */) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;

                    } else if (originalPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Replaces any earlier expander, so onStartCommand and onDestroy
                            // cancel this expansion.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carries the original's metadata over so the built playlist keeps
                                // its title, annotation, cache key and image.
                                playlistExpander.title = originalPlaylist.title;
                                playlistExpander.annotation = originalPlaylist.annotation;
                                playlistExpander.cacheKey = originalPlaylist.cacheKey;
                                playlistExpander.image = originalPlaylist.image;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }


                    // A cancel that arrived during expand discards the result; currentPlaylist
                    // keeps the unexpanded playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (expandedPlaylist != null) {
                            // Status becomes EXPANDED before AudioService and receivers are told,
                            // so an isExpanding query during notification already returns false.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, receivers and currentPlaylist all get the expanded one.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent intentPlaylistExpanded = new Intent();
                                intentPlaylistExpanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(intentPlaylistExpanded);
                            }

                            // Runs after the expanded broadcast, so status moves on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else { // No originalPlaylist available
                    // EXPAND needs a prior successful LOAD or setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist; with none loaded it is null and savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches running work
     * immediately instead of waiting behind it; the CANCEL intent is still queued and reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own cancel
                // checks.
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs a non-null playlist and a non-empty filename, otherwise ERROR_SAVING is reported
     * without touching any file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy and onStartCommand can see this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // SAVED follows any normal return from save; the loader's cancelled state is
                    // not checked here.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intentPlaylistSaved = new Intent();
                    intentPlaylistSaved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intentPlaylistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra comes from the field, so each caller sets the status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastErrorIntent);
    }

    /**
     * Names this class explicitly, so the intent reaches this service whatever the action string
     * matches.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio377723_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* Zero will prevent checking age of local file before using it */);
        return intent;
    }

    /**
     * Static access lets activities and AudioService read or replace the shared playlist without
     * binding to the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads only the persisted status, so it works while no instance is running; EXPANDING counts
     * as loading.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    /**
     * EXPANDING also returns true here, since an expansion can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(getStoredStatus(context));
    }

    /**
     * The field is updated first so a broadcast sent next carries this status; commit writes
     * synchronously on the worker thread, so readers of getStoredStatus see it at once.
     */
    private void setStatus(final PlaylistStatus runningStatus) {
        status = runningStatus;
        final SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString(PREF_STATUS, runningStatus.name()); // Persist the status
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the loaded data is fresh enough; every other outcome returns
     * null with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the age is measured from the start of the request.
                final long systemTime_milliseconds = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    final long dataAge = systemTime_milliseconds - playlistLoader.cacheTime;

                    // Example: maxAgeMillis 86400000 and data cached 90000000 ms before now gives
                    // dataAge 90000000, over the limit, so STALE and null; a negative age, meaning
                    // a cache time in the future, is stale too; maxAgeMillis 0 skips the test.
                    if (maxAgeMillis > 0 && (dataAge < 0 || dataAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
}
