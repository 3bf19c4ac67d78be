/*
 * Robolectric tests of HttpFetcher.download and AudioCacheMap.mergeFrom that write files under the
 * application context. The first test serves a 5,000,000-byte file from TestServer and checks the
 * progress reports, a download stopped by its listener, and a refused 404. The second builds two
 * cache maps whose downloaded flags oppose each other, then checks which path and status survive
 * the merge and which files are reported deleted.
 */
package com.mivorio.dev679314.app844633;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Records the progress it is told and asks to stop after stopAfter reports.
     */
    private static HttpFetcher.ProgressListener listener(List<Long> reports, int stopAfter) {
        return new HttpFetcher.ProgressListener() {
            @Override
            public boolean onProgress(long bytesReceived) {
                reports.add(bytesReceived);
                return reports.size() >= stopAfter;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                // The total is stored negated so it can be told apart from progress values in the
                // same list.
                reports.add(-totalBytes);
            }

            @Override
            public int getChunkSize() {
                // With 2 MiB chunks a 5,000,000-byte body gives reports near 2 MiB, near 4 MiB and
                // at the end.
                return 2097152;
            }
        };
    }

    @Test
    public void fetcherReportsEachChunkAndStopsWhenAsked() throws Exception {
        TestServer server = new TestServer().put("/big", "audio/ogg", new byte[5000000]);
        try {
            File file = new File(app.getFilesDir(), "big");
            List<Long> reports = new ArrayList<>();
            HttpFetcher.download(TestServer.BASE + "/big", file, "audio/*", null, listener(reports, 99));
            // Four entries: the total, then three progress reports, each at least 2097152 bytes
            // past the one before, ending at 5000000.
            assertEquals(4, reports.size());
            assertEquals(-5000000L, (long) reports.get(0));
            assertTrue(reports.get(1) >= 2097152 && reports.get(2) >= reports.get(1) + 2097152);
            assertEquals(5000000L, (long) reports.get(3));
            assertEquals(5000000L, file.length());

            reports.clear();
            // With stopAfter 2, the total plus the first progress report reaches 2, so onProgress
            // returns true and the download stops.
            HttpFetcher.download(TestServer.BASE + "/big", file, "audio/*", null, listener(reports, 2));
            assertEquals(2, reports.size());
            assertFalse("a stopped download leaves no file", file.exists());

            try {
                // The path is not served, so the server answers 404 and the download must throw
                // with the status in its message.
                HttpFetcher.download(TestServer.BASE + "/missing", file, null, Collections.singleton("text/html"), listener(reports, 9));
                throw new AssertionError("a 404 is refused");
            } catch (java.io.IOException expected) {
                assertTrue(expected.getMessage().contains("404"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void mergeKeepsTheDownloadedRecordAndDeletesTheOtherFile() throws Exception {
        AudioCacheMap loaded = new AudioCacheMap(null);
        AudioCacheMap current = new AudioCacheMap(null);
        new File(loaded.cacheDirectory()).mkdirs();
        loaded.setPath("u1", loaded.cacheDirectory() + "/old1.ogg");
        loaded.setDownloaded("u1", true);
        current.setPath("u1", current.cacheDirectory() + "/new1.ogg");
        assertTrue(new File(current.getPath("u1")).createNewFile());
        loaded.setPath("u2", loaded.cacheDirectory() + "/old2.ogg");
        assertTrue(new File(loaded.getPath("u2")).createNewFile());
        current.setPath("u2", current.cacheDirectory() + "/new2.ogg");
        current.setDownloaded("u2", true);
        current.setStatus("u3", CacheItem.Status.QUEUED);
        List<String> deleted = new ArrayList<>();
        // Records each removed cache file by its uri and whether the delete succeeded.
        loaded.mapListener = (uri, path, success) -> deleted.add(uri + (success ? " deleted" : " kept"));

        // For u1, loaded is the downloaded one, so old1 stays and new1 goes. For u2, current is
        // downloaded, so new2 wins and old2 goes. u3 exists only in current, so its QUEUED status
        // is taken over.
        loaded.mergeFrom(current);
        // Deletions are reported later, so the test waits until both have arrived.
        Screen.idleUntil(() -> deleted.size() == 2);
        assertTrue(loaded.getPath("u1").endsWith("old1.ogg"));
        assertTrue(loaded.getPath("u2").endsWith("new2.ogg"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("u3"));
        // Sorted because the order of the two deletions is not fixed.
        Collections.sort(deleted);
        assertEquals("[u1 deleted, u2 deleted]", deleted.toString());
    }
}
