package com.mivorio.dev679314.app844633;

/**
 * The cache's record of one track, keyed by the track's address in an AudioCacheMap.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * This is one shared instance: empty() always returns the same object, so a write to its
     * public fields changes the record of every unknown track.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    /** Name of the cached file in the cache directory, or null. */
    public String fileName;
    public boolean downloaded;
    /** Download progress in bytes. */
    public int progress;
    /** Playback position in milliseconds. */
    public int position;
    public boolean isLiveStream;

    /**
     * The record of a track the cache does not know.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
