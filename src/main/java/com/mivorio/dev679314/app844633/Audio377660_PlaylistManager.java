/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is written to private shared
 * preferences, so the static helpers can read it from any ContextWrapper without reaching this
 * instance. A static current playlist links the steps: LOAD and EXPAND replace it, and EXPAND and
 * SAVE read it. CANCEL is acted on in onStartCommand on the main thread, where it sets volatile
 * flags and the loader and expander states that the worker checks after its long steps.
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

public class Audio377660_PlaylistManager extends IntentService
{
  /**
   * This is the in-memory copy of the status; setStatus keeps it equal to the stored value. Error
   * and not-loaded broadcasts send this field's name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The field is static, so a loaded playlist outlives one service instance. EXPAND with no
   * playlist ends in ERROR_EXPANDING, and SAVE with none ends in ERROR_SAVING.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Both volatile fields are replaced by the worker thread and read or cancelled from the main
   * thread in onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Only CANCEL sets this, and nothing in this class resets it. Later LOAD and EXPAND intents
   * handled by the same instance therefore report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio377660_PlaylistManager()
  {
    super("Audio377660_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
   * gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.action.LOAD", null, context, Audio377660_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the load finishes uncancelled, without error and fresh enough.
   * STALE, NOT_FOUND and ERROR_LOADING paths return null with the status set.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistStore = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistStore;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus newStatus;
      try
      {
        // Age is measured from the moment the load starts. For example, with a one-day limit of
        // 86,400,000 ms, a cacheTime 90,000,000 ms earlier is STALE.
        long doneTimeMillis = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasError()))
        {
          long playlistAgeMillis = doneTimeMillis - this.playlistStore.cacheTime;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((playlistAgeMillis < 0L) || (playlistAgeMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistStore.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent sends PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled load returns null without changing the status; the caller records the
        // cancel. A failed one read a file that holds no playlist.
        if (this.playlistStore.hasError())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        newStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(newStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing is stored. Enum.valueOf throws on a string that names no
   * constant, and setStatus only ever writes name().
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager", Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS")))
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Every action and broadcast name used here starts with this prefix.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * On success this sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
   * an empty or null filename, or an IOException ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    Playlist.PlaylistLoader saver;
    Intent savedIntent;
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set here as well because the expand path calls this method without going through
    // the SAVE action.
    setStatus(PlaylistStatus.SAVING);
    this.playlistStore = new Playlist.PlaylistLoader(playlist);
    saver = this.playlistStore;
    if (saver == null)
      return;
    try
    {
      saver.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      savedIntent = new Intent();
      savedIntent.setAction("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory("android.intent.category.DEFAULT");
      savedIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(savedIntent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    return;
  }

  /**
   * commit writes before returning, so a readStatus call from elsewhere sees the new value right
   * away.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra holds the current field, so callers set the error status before calling this
   * method.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      errorIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isBusyLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING also counts as busy saving, since an expand can end with a save.
   */
  static boolean isBusySaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A running load is marked cancelled unless the status is SAVING, which lets an in-progress
    // save finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isLoading()) || (this.playlistStore.isSaving())))
      this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPreparing()) || (this.playlistExpander.isExpanding())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  /**
   * The action decides the work. Each branch sets its busy status first and ends by setting a
   * final status and sending one broadcast, or two when an expand is followed by a save.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME");
      // The default of 86,400,000 ms is one day.
      long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // A cancel can come from the service flag, from the loader, or from an expander left over
      // from an earlier EXPAND.
      if ((!this.cancelled) && ((this.playlistStore == null) || (!this.playlistStore.isCancelled())) && (((this.playlistExpander == null) || (!this.playlistExpander.isCancelled()))))
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // The static playlist is set before broadcasting, so receivers can fetch it with
          // getCurrentPlaylist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
        notLoadedIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist != null)
      {
        Playlist playlist = null;
        String playlistId = originalPlaylist.id;
        // The four arrays are passed to expand in parallel, so all four resource extras must be
        // supplied. A missing extra gives id 0, which getStringArray cannot resolve.
        int filesResId = intent.getIntExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descrResId = intent.getIntExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME");
        // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (!this.cancelled)
        {
          if (originalPlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descrResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                // The expanded playlist inherits these fields from the original.
                expander.creator = originalPlaylist.creator;
                expander.album = originalPlaylist.album;
                expander.genre = originalPlaylist.genre;
                expander.image = originalPlaylist.image;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
        }
        // This catches a cancel that arrived while expand was running.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the current one, so a later SAVE writes the expanded
            // form.
            currentPlaylist = playlist;
            expandedIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // The save runs only after the expanded broadcast has been sent.
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // No current playlist exists, so there is nothing to expand and no id to report.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancelling is handled in onStartCommand
    if ("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.action.CANCEL".equals(action))
      return;
  }

  /**
   * IntentService queues each intent behind the one being handled. CANCEL is therefore acted on
   * here, on the main thread, before it is queued, so it can interrupt a running load or expand.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null)
        this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
