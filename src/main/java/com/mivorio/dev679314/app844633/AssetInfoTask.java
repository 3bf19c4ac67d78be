/*
 * Reads a bundled track's tags from the first descriptor's byte range and passes the details to
 * answer, or null when the source can't be read.
 */
package com.mivorio.dev679314.app844633;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackDetails> {

    AssetInfoTask(InfoTaskResultListener listener) {
        super(listener);
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track's bytes out of the packed asset file.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable source is not thrown on; null goes to answer instead.
            return null;
        } finally {
            // The retriever and the descriptor are released on every path.
            release(retriever);
            try {
                fds[0].close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        answer(details);
    }
}
