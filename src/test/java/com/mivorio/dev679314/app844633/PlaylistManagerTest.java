/*
 * Robolectric tests cover the playlist manager services: expanding the bundled list with a remote
 * M3U from the test server, saving it as JSON, loading it back under an age limit, cancelling, and
 * reporting the result by broadcast and by a stored STATUS preference. The Audio377876 manager is
 * exercised through the screen as well as by direct intents, and the other three managers by
 * direct intents only. Each manager's action and broadcast names, and its preference file, come
 * from prefix() applied to its class name. Several tests give all four managers one current
 * playlist through setCurrentPlaylists before expanding.
 */
package com.mivorio.dev679314.app844633;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the Audio377876 manager, the same string prefix() yields for that class.
     */
    private static final String PM = "com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.";
    /**
     * Extras share one prefix for every manager, with no number in it.
     */
    private static final String EXTRA = "com.mivorio.dev679314.app844633.PlaylistManager.extra.";
    private static final String FILE = "Audio377876_playlist.json";
    /**
     * Two entries: "First" with a path relative to the server, which the tests expect resolved to
     * a full address, and "Second" with an absolute address.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:10,First\n/audio/one.ogg\n\n#EXTINF:12,Second\n"
            + TestServer.BASE + "/audio/two.ogg\n";
    /**
     * Index 0 is the manager behind the screen; subList(1, 4) takes the other three.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Service>[] MANAGERS = new Class[] {Audio377876_PlaylistManager.class,
            Audio377660_PlaylistManager.class, Audio377723_PlaylistManager.class, Audio378043_PlaylistManager.class};
    private final Context app = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void serve() throws Exception {
        server = new TestServer().put("/playlist.m3u", "audio/x-mpegurl", M3U);
    }

    @After
    public void stopServing() {
        server.stop();
    }

    private PlaylistStatus status() {
        return Audio377876_PlaylistManager.getStatus((ContextWrapper) app);
    }

    /**
     * Saves a two-track playlist of the screen's id, stamped as saved at savedAt.
     */
    private void savePlaylist(long savedAt) throws Exception {
        // Builds a two-track asset list and saves it, then rewrites its "saved" field so each test
        // can choose the list's age.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio377876/playlist_844633_679314_377876", null);
        new Playlist.PlaylistLoader(expander.expand(new String[] {"a.ogg", "b.ogg"}, new String[] {"Saved A", "Saved B"},
                new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build()).save(app, FILE);
        JSONObject json = new JSONObject(Playlist.readText(app.openFileInput(FILE))).put("saved", savedAt);
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void startUpExpandsTheRemotePlaylistAndSavesIt() throws Exception {
        Screen screen = new Screen().launch(null);
        // Five rows are the three bundled tracks followed by the two M3U entries, which land at
        // rows 3 and 4.
        screen.await(() -> screen.rows() == 5 && status() == PlaylistStatus.SAVED);
        assertEquals("First", screen.rowTitle(3));
        assertEquals("Second", screen.rowTitle(4));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        Playlist saved = loader.createPlaylist(app);
        assertEquals(5, saved.size());
        assertEquals(TestServer.BASE + "/audio/one.ogg", saved.getUrl(3));
        assertEquals("Audio377876", saved.folder);
    }

    @Test
    public void freshSavedPlaylistIsShownWithoutExpanding() throws Exception {
        // One minute old is inside the one-day age limit that the restart test below shows, so
        // nothing is fetched.
        savePlaylist(System.currentTimeMillis() - 60000);
        Screen screen = new Screen().launch(null);
        assertEquals(2, screen.rows());
        assertEquals("Saved B", screen.rowTitle(1));
        assertTrue("nothing fetched", server.acceptHeaders.isEmpty());
    }

    @Test
    public void staleSavedPlaylistIsExpandedAgain() throws Exception {
        // Two days old is past that limit, so the list is expanded again and row 0 is the bundled
        // track.
        savePlaylist(System.currentTimeMillis() - 2 * 86400000L);
        Screen screen = new Screen().launch(null);
        screen.await(() -> screen.rows() == 5);
        assertEquals("Bundled tone", screen.rowTitle(0));
    }

    @Test
    public void loadRefusesPlaylistsTooOldOrFromTheFutureAndReportsMissingOnes() throws Exception {
        AndroidHost host = new Screen().host;
        List<Intent> answers = Screen.listen(app, PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED");
        // Each case holds the saved time's offset from now and the maximum age: two days old with
        // a one-day limit, one hour in the future with a one-day limit, and two days old with a
        // limit of zero, which answers without a STATUS extra.
        long[][] cases = {{-2 * 86400000L, 86400000L}, {3600000L, 86400000L}, {-2 * 86400000L, 0}};
        String[] expected = {"STALE", "STALE", null};
        for (int i = 0; i < cases.length; ++i) {
            savePlaylist(System.currentTimeMillis() + cases[i][0]);
            app.startService(new Intent(PM + "action.LOAD", null, app, Audio377876_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", cases[i][1]));
            // A final copy of the loop counter for the lambda; answers arrive one per load, in
            // order.
            int count = i + 1;
            host.runUntil(() -> answers.size() == count, 5000);
            assertEquals(expected[i], answers.get(i).getStringExtra(EXTRA + "STATUS"));
        }
        // A file that does not exist is answered fourth, as NOT_FOUND.
        app.startService(Audio377876_PlaylistManager.createLoadIntent(app, "missing.json"));
        host.runUntil(() -> answers.size() == 4, 5000);
        assertEquals("NOT_FOUND", answers.get(3).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpanded() throws Exception {
        // With no remote list served at start-up, the screen still reaches SAVED; the page is put
        // back before the refresh.
        server.pages.clear();
        Screen screen = new Screen().launch(null);
        screen.await(() -> status() == PlaylistStatus.SAVED);
        server.put("/playlist.m3u", "audio/x-mpegurl", M3U);
        MenuItem refresh = screen.menu().findItem(R.id.refresh);
        screen.menu().performIdentifierAction(R.id.refresh, 0);
        // The spinner is the refresh item's expanded action view, shown at once and collapsed once
        // the five rows appear.
        assertTrue(refresh.isActionViewExpanded());
        screen.await(() -> screen.rows() == 5 && !refresh.isActionViewExpanded());
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpandsAgain() throws Exception {
        Screen screen = new Screen();
        List<Intent> saved = Screen.listen(app, PM + "broadcast.PLAYLIST_SAVED");
        screen.launch(null);
        screen.await(() -> saved.size() == 1);
        screen.controller.pause().stop();
        // Stopping the screen starts a SAVE, which raises the PLAYLIST_SAVED count to two.
        assertEquals(PM + "action.SAVE", shadowOf(screen.host.app).peekNextStartedService().getAction());
        screen.await(() -> saved.size() == 2);

        screen.controller.restart();
        Intent load = shadowOf(screen.host.app).peekNextStartedService();
        assertEquals(PM + "action.LOAD", load.getAction());
        // A restart loads with a one-day limit, 86400000 ms.
        assertEquals(86400000L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        screen.await(() -> saved.size() == 3);

        screen.controller.pause().stop();
        screen.await(() -> saved.size() == 4);
        // A stored status of EXPANDED makes the next restart expand again instead of loading.
        app.getSharedPreferences("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        screen.controller.restart();
        assertEquals(PM + "action.EXPAND", shadowOf(screen.host.app).peekNextStartedService().getAction());
    }

    @Test
    public void cancelEndsAnExpansionAsCancelled() throws Exception {
        // The delay keeps the expansion running long enough to be cancelled.
        server.delayMillis = 1500;
        Screen screen = new Screen();
        List<Intent> errors = Screen.listen(app, PM + "broadcast.ERROR");
        screen.controller = screen.host.launch(null);
        screen.activity = screen.controller.get();
        screen.await(() -> status() == PlaylistStatus.EXPANDING);
        app.startService(new Intent(PM + "action.CANCEL", null, app, Audio377876_PlaylistManager.class));
        screen.await(() -> !errors.isEmpty());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion leaves the screen with no rows.
        assertEquals(0, screen.rows());
    }

    @Test
    public void otherManagersAnswerUnderTheirOwnPrefix() throws Exception {
        AndroidHost host = new Screen().host;
        // An empty list under another id; after expanding, the last manager's list holds five
        // tracks.
        Playlist original = new Playlist.PlaylistExpander("Other/list", "Other").build();
        setCurrentPlaylists(original);
        for (Class<? extends Service> manager : Arrays.asList(MANAGERS).subList(1, 4)) {
            String prefix = prefix(manager);
            List<Intent> answers = Screen.listen(app, prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                    prefix + "broadcast.PLAYLIST_LOADED");
            // Expanding with saving, then loading, yields EXPANDED, SAVED and LOADED, with LOADED
            // last and the stored status FRESH.
            app.startService(expandIntent(manager).putExtra(EXTRA + "FILENAME", "other.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            app.startService(new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", "other.json"));
            assertTrue(manager.getSimpleName(), host.runUntil(() -> answers.size() == 3, 10000));
            assertEquals(prefix + "broadcast.PLAYLIST_LOADED", answers.get(2).getAction());
            assertEquals("FRESH", storedStatus(manager));
        }
        assertEquals(5, Audio378043_PlaylistManager.getCurrentPlaylist().size());
        // Expansion replaces the current list with a new object instead of filling the one given.
        assertFalse(Audio377660_PlaylistManager.getCurrentPlaylist() == original);
    }

    @Test
    public void aFileHoldingNoPlaylistEndsTheLoadAsAnError() throws Exception {
        AndroidHost host = new Screen().host;
        // A file holding text that is not a playlist must end every manager's load as
        // ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        for (Class<? extends Service> manager : MANAGERS) {
            List<Intent> answers = Screen.listen(app, prefix(manager) + "broadcast.PLAYLIST_NOT_LOADED");
            app.startService(new Intent(prefix(manager) + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", "broken.json"));
            assertTrue(manager.getSimpleName(), host.runUntil(() -> answers.size() == 1, 5000));
            assertEquals("ERROR_LOADING", answers.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_LOADING", storedStatus(manager));
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() throws Exception {
        AndroidHost host = new Screen().host;
        setCurrentPlaylists(new Playlist.PlaylistExpander("Other/list", "Other").build());
        for (Class<? extends Service> manager : MANAGERS) {
            List<Intent> errors = Screen.listen(app, prefix(manager) + "broadcast.ERROR");
            ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
            // Building the service directly lets the cancel run as start id 1 before the expand as
            // start id 2.
            controller.withIntent(new Intent(prefix(manager) + "action.CANCEL", null, app, manager)).startCommand(0, 1);
            controller.withIntent(expandIntent(manager)).startCommand(0, 2);
            assertTrue(manager.getSimpleName(), host.runUntil(() -> !errors.isEmpty(), 5000));
            // Waits a little longer so a second error broadcast would be caught.
            host.runUntil(() -> false, 300);
            assertEquals(manager.getSimpleName(), 1, errors.size());
            assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", storedStatus(manager));
            // Destroyed before the next manager, so each pass starts with a fresh service.
            controller.destroy();
        }
    }

    @Test
    public void theAudioServiceWaitingForAListPlaysFromItsExpandedTracks() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        AndroidHost host = new Screen().host;
        AudioService player = host.service(AudioService.class);
        for (Class<? extends Service> manager : MANAGERS) {
            String id = "Other/" + manager.getSimpleName();
            setCurrentPlaylists(new Playlist.PlaylistExpander(id, "Other").build());
            // The play intent names track 4 and a list id, and carries a pending EXPAND intent;
            // the service must obtain the list with that id and then play its "Second" entry.
            app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 4).putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, expandIntent(manager), 0)));
            assertTrue(manager.getSimpleName(), host.runUntil(() -> player.getPlaylist() != null && id.equals(player.getPlaylist().id)
                    && player.getPlaylist().getCurrentIndex() == 4 && "Second".equals(player.getNowPlayingText()), 10000));
        }
    }

    private static String prefix(Class<?> manager) {
        // For Audio377660_PlaylistManager this gives
        // "com.mivorio.dev679314.app844633.Audio377660.PlaylistManager.".
        return "com.mivorio.dev679314.app844633." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    private String storedStatus(Class<?> manager) {
        String prefix = prefix(manager);
        // The preference file is named by the prefix without its final dot.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private Intent expandIntent(Class<? extends Service> manager) {
        // Every manager expands the same four Audio377876 resource arrays.
        return new Intent(prefix(manager) + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio377876_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio377876_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio377876_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio377876_track_types);
    }

    private static void setCurrentPlaylists(Playlist playlist) {
        // All four managers start from the same list object.
        Audio377876_PlaylistManager.setCurrentPlaylist(playlist);
        Audio377660_PlaylistManager.setCurrentPlaylist(playlist);
        Audio377723_PlaylistManager.setCurrentPlaylist(playlist);
        Audio378043_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
