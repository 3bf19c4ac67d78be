/*
 * Tests the track info dialog opened from a row's context menu. It covers the live stream, whose
 * status page at /7.html is fetched and parsed, the remote file and bundled asset tags supplied
 * through Robolectric's metadata shadow, and cancelling the wait dialog. Bad7HtmlTask.parse is
 * also checked on its own. Each test gets a new TestServer, which is stopped afterwards, and
 * DataSource is reset so one test's file-descriptor transform does not reach the next.
 */
package com.mivorio.dev679314.app844633;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private TestServer server;

    @Before
    public void serve() throws Exception {
        // Started before any screen launches, so every request in the test reaches it.
        server = new TestServer();
    }

    @After
    public void stopServing() {
        server.stop();
        DataSource.reset();
    }

    /**
     * Picks Track info in a row's context menu and waits for the info dialog.
     */
    private Dialog trackInfo(Screen screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.activity);
        screen.row(position).createContextMenu(menu);
        // Item 0 of a row's context menu is Track info.
        screen.activity.onContextItemSelected(menu.getItem(0));
        // The latest dialog may still be the wait dialog, so the wait also needs the info dialog's
        // title view.
        screen.await(() -> screen.activity.showingTrackInfo && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a field the dialog hides.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsServersStatus() throws Exception {
        // The status line has six numbers and then a title that keeps its own comma; 12 listeners,
        // 9 unique, peak 40, max 100 and 128 kbps appear in the expected text.
        server.put("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        Screen screen = new Screen().launch(null);
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live stream\n\nBand - Song, live", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("A radio stream", text(dialog, R.id.description_text));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the info dialog is closed, the remote file's dialog has no stream status section.
        dialog = trackInfo(screen, 1);
        assertEquals("Remote sample", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void badStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        server.put("/7.html", "text/html", "<html><body>Not a status line</body></html>");
        Screen screen = new Screen().launch(null);
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The stream's URL is remembered as bad, not the status page's path.
        assertEquals(TestServer.BASE + "/stream", screen.activity.lastBadHtml);

        dialog.dismiss();
        // The flag is cleared by hand so that the next trackInfo call waits for a new dialog.
        screen.activity.showingTrackInfo = false;
        int requests = server.acceptHeaders.size();
        trackInfo(screen, 2);
        // An unchanged request count shows the bad page was not fetched again.
        assertEquals(requests, server.acceptHeaders.size());
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // Every asset descriptor maps to the key asset, so the metadata added under that key is
        // found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_DATE, "2026");
        Dialog dialog = trackInfo(new Screen().launch(null), 0);
        assertEquals("Bundled tone", text(dialog, R.id.title_text));
        assertEquals("Sample", text(dialog, R.id.artist_text));
        assertEquals("Bundled", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(TestServer.BASE + "/audio/sample.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote band");
        Dialog dialog = trackInfo(new Screen().launch(null), 1);
        assertEquals("Remote band", text(dialog, R.id.artist_text));
        // No album was added, so that field is hidden.
        assertNull(text(dialog, R.id.album_text));
    }

    @Test
    public void cancellingTheWaitDialogDropsTheFetch() throws Exception {
        // A 1000 ms delay keeps the wait dialog up when it is cancelled; the 1500 ms run then lets
        // the late response arrive and be dropped.
        server.delayMillis = 1000;
        server.put("/7.html", "text/html", "1,1,1,1,1,64,Song");
        Screen screen = new Screen().launch(null);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.activity);
        screen.row(2).createContextMenu(menu);
        screen.activity.onContextItemSelected(menu.getItem(0));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        wait.cancel();
        screen.host.runUntil(() -> false, 1500);
        assertFalse(screen.activity.showingTrackInfo);
        assertNull(screen.activity.pendingTask);
        assertFalse(wait.isShowing());
    }

    @Test
    public void statusLineNeedsSixNumbersAndATitle() {
        // Five numbers are too few, and a word where a number belongs fails too.
        assertNull(Bad7HtmlTask.parse("<body>12,1,40,100,9</body>"));
        assertNull(Bad7HtmlTask.parse("12,1,forty,100,9,128,Song"));
        // Tags are stripped, and commas after the sixth number stay in the title; an empty title
        // still parses.
        assertEquals("A, B", Bad7HtmlTask.parse("<p>0,0,0,0,0,0,A, B</p>").getSongTitle());
        assertEquals(0, Bad7HtmlTask.parse("0,0,0,0,0,0,").status);
    }
}
