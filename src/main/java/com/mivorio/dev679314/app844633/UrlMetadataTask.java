/*
 * Runs through InfoTask. doInBackground points a MediaMetadataRetriever at the first url and reads
 * its tags off the main thread, and onPostExecute hands the details, or null, to the listener.
 */
package com.mivorio.dev679314.app844633;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its address.
 */
public class UrlMetadataTask extends InfoTask<String, TrackDetails> {

    UrlMetadataTask(InfoTaskResultListener listener) {
        super(listener);
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable source throws a RuntimeException, which gives a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Releases the retriever on every path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        answer(details);
    }
}
