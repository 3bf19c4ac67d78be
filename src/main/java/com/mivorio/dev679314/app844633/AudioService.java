/*
 * Plays a Playlist with one MediaPlayer at a time and reports state, track, text, position and
 * errors through local broadcasts. PLAY plays an index of the current list. When it names a
 * different list id and carries a load PendingIntent, the service sends that intent and waits;
 * handOver later installs the list through the static running reference and a main-thread post.
 * play builds the player and prepares it asynchronously. onPrepared starts it, onCompletion
 * advances, and onError or a setup failure stops and reports. Each state change is mirrored into
 * the playlist.
 */
package com.mivorio.dev679314.app844633;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given with MediaPlayer: bundled tracks from the playlist's asset folder,
 * remote files and live streams by their address. Screens bind to it and drive it with start
 * intents; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Only Playing and Paused count as loaded, so position and duration are read from the player
     * in those two states alone.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev679314.app844633.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.mivorio.dev679314.app844633.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev679314.app844633.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The running service, for the hooks the PlaylistManagers call from their worker threads. */
    private static volatile AudioService running;

    /** Where the next track starts playing, in milliseconds. */
    int trackOffset;
    /** Set while the service waits for a playlist to be handed over so it can play it. */
    private boolean autoPlay;
    /**
     * The list id and track index that a PLAY asked for; handOver compares a handed list's id with
     * awaitedPlaylistId and plays awaitedTrack.
     */
    private String awaitedPlaylistId;
    private int awaitedTrack;

    /**
     * handOver runs on the managers' worker threads; posting through this handler moves its field
     * changes and play onto the main thread, where start commands run too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    /**
     * A PlaylistManager loaded a playlist; a service waiting for it plays it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * A PlaylistManager expanded a playlist; it hands over the expanded list.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist handed) {
        // The volatile field is read once, so an onDestroy that clears it can't make it null
        // between the check and the post.
        final AudioService service = running;
        if (service == null || handed == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A list that isn't awaited, or that arrives after autoPlay was cleared, is
                // dropped. Example: a PLAY for id "b", track 3, while "a" is current; handing over
                // "a" does nothing, and handing over "b" plays track 3 once, since autoPlay is
                // cleared.
                if (service.autoPlay && handed.id != null && handed.id.equals(service.awaitedPlaylistId)) {
                    service.autoPlay = false;
                    service.playlist = handed;
                    service.play(service.awaitedTrack);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set only after broadcaster, so a hand-over that reaches this instance can broadcast.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The reference is cleared only while it still points here, so an instance created since
        // keeps it.
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Waiting needs both an id and a PendingIntent, and an id unlike the current list's.
            // Otherwise the index plays in the current list, which does nothing while no list is
            // set.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list is asked for: its manager loads it and hands it over through
                // onPlaylistLoaded, and the track plays then.
                awaitedPlaylistId = playlistId;
                awaitedTrack = index;
                autoPlay = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null)
                    setNowPlayingText(title);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no list will come, so waiting stops; the
                    // title may already show as now-playing text.
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless a track is playing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            releasePlayer();
            setState(PlayerState.Stopped);
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance return false when there is nowhere to go, and then nothing
            // changes.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index of the playlist; the paused current track resumes instead. An index
     * of -1 names no track: the next one in play order plays, the first when none is current.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // A negative index becomes the one advance moves to; if advance returns false, the
        // negative index goes to get unchanged.
        if (index < 0 && playlist.advance(Playlist.AdvanceReason.MANUAL))
            index = playlist.getCurrentIndex();
        AudioItem item = playlist.get(index);
        if (item == null)
            return;
        // This compares identity: only the very same paused item object resumes, and a rebuilt
        // item with the same address starts afresh.
        if (state == PlayerState.Paused && item == currentItem) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // The index is set before the old player is released, so the playlist points at this track
        // even when setup below fails.
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        // An empty or null title falls back to the address, so the error text still names the
        // track.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closing the descriptor right after setDataSource is allowed; MediaPlayer
                    // does not need it afterwards.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Preparing and TRACK_CHANGED go out before prepareAsync, so listeners see them before
            // onPrepared can report Playing.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source ends in fail, which stops and broadcasts the
            // error.
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // trackOffset is not reset here, so it applies to every track prepared while it is above
        // zero.
        if (trackOffset > 0)
            mp.seekTo(trackOffset);
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * The next track follows by the repeat mode and play order; past the end playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            // With no next track the player is released, so position and duration read -1 from
            // then on.
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /**
     * The source can't be played: playback stops and the screen is told why.
     */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        // The message names the now-playing text that play or PLAY set last.
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play_track, nowPlayingText));
        broadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            // The state is not touched here; each caller sets it after releasing.
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist keeps the last state only while one is set; with none, only the broadcast
        // carries it.
        if (playlist != null)
            playlist.playerState = newState;
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        changed.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // Every broadcast of this service carries CATEGORY_DEFAULT, as the cache services' replies
        // do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A track is prepared in the player: playing or paused.
     */
    private boolean isLoaded() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    void seekTo(int millis) {
        // A seek before the track is prepared is ignored and broadcasts nothing; POSITION_CHANGED
        // carries the requested milliseconds, not a position read back from the player.
        if (isLoaded()) {
            player.seekTo(millis);
            Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
            changed.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcast(changed);
        }
    }

    void setPlaylist(Playlist newPlaylist) {
        // The player is not touched: a playing track goes on, and the next PLAY, PREV or NEXT uses
        // the new list.
        playlist = newPlaylist;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        // autoPlay alone makes no list play, because handOver also needs the id to equal
        // awaitedPlaylistId.
        this.autoPlay = autoPlay;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads OFF and order reads SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    PlayerState getPlayerState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * Played from the network rather than from the app's assets.
     */
    boolean isStreaming() {
        // True for remote files and live streams alike, and still true after a stop, since
        // currentItem is not cleared then.
        return currentItem != null && !currentItem.isAsset();
    }

    boolean hasTrack() {
        // A track that is still preparing counts.
        return currentItem != null && state != PlayerState.Stopped;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * -1 while nothing is loaded.
     */
    int getCurrentPosition() {
        // Preparing also gives -1, since the player has no position yet.
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while nothing is loaded.
     */
    int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    /**
     * These getters return the action strings that screens put into start intents.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
