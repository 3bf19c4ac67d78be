/*
 * Robolectric tests drive the audio cache service through the screen's context menu and direct
 * service intents, against a local test server that serves a 3000-byte clip. Each test launches
 * the screen or starts an intent, waits on a condition or on a collected broadcast, then checks
 * cached files, cache item status, the stored map file and the server's request count. Setup
 * registers one listener for six cache broadcasts, and answered() strips their shared prefix so
 * checks compare bare names such as SAVED. The server is stopped after each test.
 */
package com.mivorio.dev679314.app844633;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String SAMPLE = TestServer.BASE + "/audio/sample.ogg";
    /**
     * Prefix shared by the cache service's actions and broadcasts, which append "action." or
     * "broadcast." and a name.
     */
    private static final String CACHE = "com.mivorio.dev679314.app844633.AudioCache.";
    /**
     * Static buffer refilled in setup, so every download can be compared byte for byte against the
     * same 3000 bytes.
     */
    private static final byte[] AUDIO = new byte[3000];
    private final Context app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private Screen screen;
    /**
     * Cache broadcasts in the order they arrived; waits poll this list through answered().
     */
    private List<Intent> answers;

    @Before
    public void serve() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        server = new TestServer().put("/audio/sample.ogg", "audio/ogg", AUDIO);
        screen = new Screen();
        // Registered before anything launches so that broadcasts sent during start-up are
        // collected too.
        answers = Screen.listen(app, CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
    }

    @After
    public void stopServing() {
        server.stop();
    }

    /**
     * Picks an item of the screen's context menu for the sample's row (position 1).
     */
    private void pick(int group) {
        RoboMenuItem item = new RoboMenuItem(1);
        // The activity tells actions apart by group id; as the tests below use them, 12 downloads,
        // 11 downloads then plays, 13 cancels and 19 deletes.
        item.setGroupId(group);
        screen.activity.onContextItemSelected(item);
    }

    private AudioCacheService cache() {
        return screen.host.service(AudioCacheService.class);
    }

    private List<String> answered() {
        List<String> actions = new ArrayList<>();
        for (Intent answer : answers)
            actions.add(answer.getAction().substring(CACHE.length() + "broadcast.".length()));
        return actions;
    }

    /**
     * Waits for SAVED rather than DOWNLOADED, so the map file has been written by the time callers
     * read it back.
     */
    private void download() throws Exception {
        screen.launch(null);
        pick(12);
        screen.await(() -> answered().contains("SAVED"));
    }

    @Test
    public void downloadedTrackIsCachedAndTheMapSaved() throws Exception {
        download();
        String path = cache().getCachedPath(SAMPLE);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The cached copy lives in the audio_cache folder under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), new File(path).getParent());
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getCacheItem(SAMPLE).status);
        // The last request to the server must have asked for audio only.
        assertEquals("audio/*", server.acceptHeaders.get(server.acceptHeaders.size() - 1));
        // Reads the map from disk, so this checks the saved file and not the service's memory.
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isDownloaded(SAMPLE));
    }

    @Test
    public void downloadThenPlayStartsPlaybackOnceTheListIsLoaded() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        screen.launch(null);
        screen.await(() -> Audio377876_PlaylistManager.getStatus(screen.activity) == PlaylistStatus.SAVED);
        AudioService player = screen.host.service(AudioService.class);
        // Clearing the service's list makes the download-and-play item hand over the screen's
        // list, whose current index must then be row 1.
        player.setPlaylist(null);
        pick(11);
        screen.await(player::isPlaying);
        assertEquals("Remote sample", player.getNowPlayingText());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackAlreadyCachedIsNotFetchedAgain() throws Exception {
        download();
        // Requests made so far; an unchanged count after the second pick shows nothing was
        // fetched.
        int requests = server.acceptHeaders.size();
        pick(12);
        screen.await(() -> answered().contains("ALREADY_IN_CACHE"));
        assertEquals(requests, server.acceptHeaders.size());
        // Even the already-cached path must take the service out of the foreground.
        assertTrue("out of the foreground", shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        List<Intent> errors = Screen.listen(app, "com.mivorio.dev679314.app844633.FileDownloader.broadcast.ERROR");
        // A one-second server delay keeps the download running long enough for the cancel to land
        // mid-transfer.
        server.delayMillis = 1000;
        screen.launch(null);
        pick(12);
        screen.await(() -> cache().getCacheItem(SAMPLE).status == CacheItem.Status.DOWNLOADING);
        pick(13);
        screen.await(() -> cache().getCacheItem(SAMPLE).status == CacheItem.Status.CANCELLED);
        // Runs past the server delay so that a late finish would still surface as DOWNLOADED, a
        // file or an error.
        screen.host.runUntil(() -> false, 1500);
        assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(SAMPLE).status);
        assertFalse(new File(cache().getCachedPath(SAMPLE)).exists());
        assertFalse(answered().contains("DOWNLOADED"));
        assertTrue(errors.isEmpty());

        String other = TestServer.BASE + "/audio/other.ogg";
        server.put("/audio/other.ogg", "audio/ogg", AUDIO);
        // A second download after the cancel must still complete.
        cache().download(other, false, false, null);
        screen.await(() -> cache().getCacheItem(other).status == CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void aCancelIsNeverTakenForADownload() throws Exception {
        String downloader = "com.mivorio.dev679314.app844633.FileDownloader.";
        List<Intent> results = Screen.listen(app, downloader + "broadcast.CANCELLED", downloader + "broadcast.ERROR");
        // The first CANCEL carries no URI and gets exactly one answer, which the asserts below
        // show is CANCELLED.
        app.startService(new Intent(downloader + "action.CANCEL", null, app, FileDownloader.class));
        screen.await(() -> results.size() == 1);
        app.startService(new Intent(downloader + "action.CANCEL", null, app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, SAMPLE));
        // A CANCEL naming a URI must add neither a CANCELLED nor an ERROR broadcast within 500 ms.
        screen.host.runUntil(() -> false, 500);
        assertEquals(1, results.size());
        assertEquals(downloader + "broadcast.CANCELLED", results.get(0).getAction());
    }

    @Test
    public void aDownloadForAMapNoLongerCurrentIsRecordedInThatMapsFile() throws Exception {
        server.delayMillis = 500;
        screen.launch(null);
        pick(12);
        screen.await(() -> cache().getCacheItem(SAMPLE).status == CacheItem.Status.DOWNLOADING);
        // Makes another map current while the sample is still downloading.
        cache().switchFile("other_cache.dat");
        screen.await(() -> answered().contains("DOWNLOADED"));
        // The file is polled for separately, since it may be written after the DOWNLOADED
        // broadcast.
        screen.await(() -> app.getFileStreamPath("audio_cache.dat").exists());
        AudioCacheMap recorded = AudioCacheMap.read(app, "audio_cache.dat");
        assertTrue(recorded.isDownloaded(SAMPLE));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(recorded.getPath(SAMPLE)).toPath()));
        // The newly current map knows nothing of the sample.
        assertFalse(cache().isInCache(SAMPLE));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download();
        File file = new File(cache().getCachedPath(SAMPLE));
        pick(19);
        screen.await(() -> answered().contains("DELETED"));
        assertFalse(file.exists());
        // Deleting puts the item back to READY rather than removing it.
        assertEquals(CacheItem.Status.READY, cache().getCacheItem(SAMPLE).status);
        assertFalse(cache().isDownloaded(SAMPLE));
    }

    @Test
    public void saveCacheAndLoadCacheWriteAndReadTheMap() throws Exception {
        screen.launch(null);
        cache().setStatus("http://example/x", CacheItem.Status.READY);
        app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
        screen.await(() -> answered().contains("SAVED"));
        // Dropping the in-memory map forces LOAD_CACHE to rebuild it from the file written by
        // SAVE_CACHE.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class));
        screen.await(() -> answered().contains("LOADED"));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").contains("http://example/x"));
        assertTrue(cache().isInCache("http://example/x"));
    }

    @Test
    public void anOldMapFileIsMergedInAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://example/old", CacheItem.Status.READY);
        // Written under the older file name before launch; start-up must merge its entries and
        // delete the file.
        old.write(app, "Audio377876_cache.dat");
        screen.launch(null);
        screen.await(() -> answered().contains("LOADED"));
        assertTrue(cache().isInCache("http://example/old"));
        assertFalse(app.getFileStreamPath("Audio377876_cache.dat").exists());
    }

    @Test
    public void downloaderRefusesBadRequestsHtmlAndNoNetwork() throws Exception {
        List<Intent> errors = Screen.listen(app, "com.mivorio.dev679314.app844633.FileDownloader.broadcast.ERROR");
        screen.launch(null);
        // An intent with no action and only a URI is rejected with this message.
        app.startService(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, SAMPLE));
        screen.await(() -> errors.size() == 1);
        assertEquals("Invalid download parameters", errors.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        // An HTML page in place of audio must end in ERROR and leave no non-empty file behind.
        server.put("/audio/sample.ogg", "text/html; charset=utf-8", "<html>sign in</html>");
        pick(12);
        screen.await(() -> cache().getCacheItem(SAMPLE).status == CacheItem.Status.ERROR);
        assertFalse(new File(cache().getCachedPath(SAMPLE)).exists() && new File(cache().getCachedPath(SAMPLE)).length() > 0);

        // With no active network, download returns false and records nothing for the address.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache().download(TestServer.BASE + "/other.ogg", false, false, null));
        assertFalse(cache().isInCache(TestServer.BASE + "/other.ogg"));
    }
}
