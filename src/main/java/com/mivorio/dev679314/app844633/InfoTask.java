package com.mivorio.dev679314.app844633;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info in the background for the track-info dialog. The
 * tag-reading tasks answer the info callback when one is set, and otherwise the result listener,
 * which then gets no stream info.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    final InfoTaskResultListener listener;
    InfoCallback infoCallback;

    InfoTask(InfoTaskResultListener listener) {
        this.listener = listener;
    }

    /**
     * Artist, album and year of the retriever's source; null when it has none of them.
     */
    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When there is no year tag, the full text of the date tag stands in as the year.
        if (details.year == null)
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        // Null only when all three are missing, so callers can tell a source with no tags from one
        // with some fields empty.
        if (details.artist == null && details.album == null && details.year == null)
            return null;
        return details;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Errors on release are swallowed, so this can be called from a finally block without
            // masking the original exception.
            retriever.release();
        } catch (IOException e) {
            // nothing is left open
        }
    }

    void answer(TrackDetails details) {
        // Only one of the two receivers is answered, and the result listener never gets the
        // details.
        if (infoCallback != null)
            infoCallback.onTrackInfo(details);
        else if (listener != null)
            listener.taskInvoked(ResolvedStream.empty());
    }
}
