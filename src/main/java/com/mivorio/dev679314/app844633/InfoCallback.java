package com.mivorio.dev679314.app844633;

/**
 * Receives the tags a track-info task read; null when it could read none.
 */
public interface InfoCallback {
    /**
     * details is null when the source held no artist, album or year.
     */
    void onTrackInfo(TrackDetails details);
}
