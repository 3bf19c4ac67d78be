package com.mivorio.dev679314.app844633;

/**
 * Receives what a track-info task found; ResolvedStream.empty() when it found no stream info.
 */
public interface InfoTaskResultListener {
    /**
     * The tasks shown never pass null here; when there is no stream info they pass
     * ResolvedStream.empty().
     */
    void taskInvoked(ResolvedStream stream);
}
