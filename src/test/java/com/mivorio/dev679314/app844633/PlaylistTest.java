/*
 * Tests how Playlist moves its current index under each repeat mode and in shuffled play order.
 * The list helper builds a playlist of asset rows, and the walk helper records the index each
 * advance lands on. Each test reuses one playlist, so every assertion starts where the previous
 * walk or previous call left the current index.
 */
package com.mivorio.dev679314.app844633;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of size rows named t0.ogg, t1.ogg and so on, all typed ASSET, passing the
     * same name array for three of expand's arguments.
     */
    static Playlist list(int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a/list", "List");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; ++i) {
            files[i] = "t" + i + ".ogg";
            types[i] = "ASSET";
        }
        return expander.expand(files, files, files, types).build();
    }

    /**
     * Records the current index after each advance, or -1 when advance returns false; for example,
     * three tracks walked five times give 0, 1, 2, -1, -1.
     */
    private static List<Integer> walk(Playlist playlist, Playlist.AdvanceReason reason, int steps) {
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < steps; ++i)
            visited.add(playlist.advance(reason) ? playlist.getCurrentIndex() : -1);
        return visited;
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = list(3);
        assertEquals(Arrays.asList(0, 1, 2, -1, -1), walk(playlist, Playlist.AdvanceReason.COMPLETED, 5));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Continuing from the end of the first walk, the next advance wraps to 0 once ALL_TRACKS
        // is set.
        assertEquals(Arrays.asList(0, 1, 2), walk(playlist, Playlist.AdvanceReason.MANUAL, 3));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // Under ONE_TRACK, a COMPLETED advance stays on index 1, while the MANUAL walk after it
        // moves on to 2 and is then refused at the end.
        assertEquals(Arrays.asList(1, 1), walk(playlist, Playlist.AdvanceReason.COMPLETED, 2));
        assertEquals(Arrays.asList(2, -1), walk(playlist, Playlist.AdvanceReason.MANUAL, 2));
        assertEquals("the last track stays current", 2, playlist.getCurrentIndex());
    }

    @Test
    public void previousWrapsOnlyWhenRepeatingAll() {
        Playlist playlist = list(3);
        // A fresh playlist has no current track, and its first previous lands on 0; a second
        // previous at the start is refused until ALL_TRACKS makes it wrap to the last index, 2.
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysEachTrackOnceInItsOrder() {
        Playlist playlist = list(6);
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Seven manual steps over six tracks: the first six visit every index once in shuffled
        // order, and the seventh is refused.
        List<Integer> order = walk(playlist, Playlist.AdvanceReason.MANUAL, 7);
        assertEquals(-1, (int) order.get(6));
        List<Integer> sorted = new ArrayList<>(order.subList(0, 6));
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
        // Stepping back from the last visited track retraces the shuffled order, from position 4
        // down to 0, not the row order.
        for (int i = 4; i >= 0; --i) {
            assertTrue(playlist.previous());
            assertEquals((int) order.get(i), playlist.getCurrentIndex());
        }
        // Shuffling changes only the play order, so row 0 still holds t0.ogg.
        assertEquals("the rows keep their order", "t0.ogg", playlist.get(0).url);
    }
}
