/*
 * Robolectric tests drive the player screen's buttons, rows, seek bar and menu, then check the
 * audio service's state along with the titles, time labels, indicators, preferences and toasts the
 * screen shows. Before each test every media source reports a 65-second duration, and a test that
 * needs track ends overrides it with one-second tracks. The tests advance Robolectric's clock with
 * idleFor so that time labels, blinking and track completion happen, and they wait with await
 * where the service responds later. Row 0 is the bundled tone, row 1 the remote sample and row 2
 * the live stream.
 */
package com.mivorio.dev679314.app844633;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Address of row 1, which the share text must contain.
     */
    private static final String SAMPLE = TestServer.BASE + "/audio/sample.ogg";

    /**
     * Every source holds a 65 second track.
     */
    @Before
    public void tracksLastAMinute() {
        // The duration is in milliseconds, and the zero preparation delay lets prepare finish at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @Test
    public void tappedRowPlaysWithItsTitleDurationAndPosition() throws Exception {
        Screen screen = new Screen().launch(null).play(1);
        assertEquals("Remote sample", screen.text(R.id.track_title));
        assertTrue(screen.shows(R.id.pause));
        assertFalse(screen.shows(R.id.play));
        // 65000 ms is shown as minutes and seconds, 1:05.
        assertEquals("1:05", screen.text(R.id.time_total));
        assertTrue(screen.row(1).isActivated());
        screen.idleFor(3500);
        // 3500 ms shows as 0:03, so partial seconds are dropped.
        assertEquals("0:03", screen.text(R.id.time_current));
    }

    @Test
    public void playStartsTheListPauseBlinksTheTimePlayResumesAndStopClearsTheTrack() throws Exception {
        Screen screen = new Screen().launch(null);
        // Play with no track chosen starts the list from row 0.
        screen.click(R.id.play);
        screen.await(() -> screen.host.service(AudioService.class).isPlaying());
        assertEquals("Bundled tone", screen.text(R.id.track_title));
        screen.idleFor(2000);
        screen.click(R.id.pause);
        assertTrue(screen.shows(R.id.play));
        assertEquals(AudioService.PlayerState.Paused, screen.host.service(AudioService.class).getPlayerState());
        screen.idleFor(500);
        // While paused, the current time blinks; two samples 500 ms apart must differ in
        // visibility.
        boolean first = screen.shows(R.id.time_current);
        screen.idleFor(500);
        assertTrue(first != screen.shows(R.id.time_current));
        screen.click(R.id.play);
        screen.await(() -> screen.host.service(AudioService.class).isPlaying());
        // Resuming continues from the 2000 ms already played instead of restarting.
        assertTrue(screen.host.service(AudioService.class).getCurrentPosition() >= 2000);
        assertTrue(screen.shows(R.id.time_current));

        screen.pick(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, screen.host.service(AudioService.class).getPlayerState());
        // Stop clears the title and resets the time to 0:00, with the label left visible after the
        // blinking.
        assertEquals("", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertTrue(screen.shows(R.id.time_current));
    }

    @Test
    public void prevAndNextMoveThroughTheServiceOrTheList() throws Exception {
        Screen screen = new Screen().launch(null).play(1);
        screen.click(R.id.next);
        screen.await(() -> "Live stream".equals(screen.text(R.id.track_title)));
        screen.click(R.id.prev);
        screen.await(() -> "Remote sample".equals(screen.text(R.id.track_title)));

        AudioService service = screen.host.service(AudioService.class);
        // Once the service holds a different list, next moves the screen's list to row 2 and plays
        // it, while the service's own list keeps index -1.
        service.setPlaylist(PlaylistTest.list(2));
        screen.click(R.id.next);
        assertTrue(screen.row(2).isActivated());
        assertTrue(service.isPlaying());
        assertEquals("the service's list stays as it is", -1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Screen screen = new Screen().launch(null).play(1);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        seekBar.setProgress(30000);
        // Calls the listener with fromUser set to true, the way a drag by the user would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // Idling for zero runs the work posted by the seek.
        screen.idleFor(0);
        assertEquals(30000, screen.host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:30", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSavedShownAndAnnounced() throws Exception {
        Screen screen = new Screen().launch(null).play(0);
        Context app = screen.host.app;
        ImageButton shuffle = (ImageButton) screen.activity.findViewById(R.id.indicator_shuffle);
        // Kept so the tint after the tap can be compared against it.
        PorterDuffColorFilter before = (PorterDuffColorFilter) shuffle.getColorFilter();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is stored by name in the activity's preferences.
        assertEquals("SHUFFLE", app.getSharedPreferences("com.mivorio.dev679314.app844633.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertFalse(before.equals(shuffle.getColorFilter()));
        // The menu is rebuilt so its checked items reflect the new mode.
        screen.activity.invalidateOptionsMenu();
        screen.idleFor(0);
        assertTrue(screen.menu().findItem(R.id.shuffle_mode_on).isChecked());

        screen.click(R.id.indicator_repeat);
        // One tap on the repeat indicator goes to repeating the current track.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.pick(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.host.service(AudioService.class).getRepeatMode());
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.mivorio.dev679314.app844633.AudioActivity", 0).getString("REPEAT_MODE", null));
        screen.pick(R.id.shuffle_mode_off);
        // With shuffle off, the indicator returns to the toolbar theme's secondary colour, applied
        // with SRC_IN.
        assertEquals(new PorterDuffColorFilter(
                        ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(app, R.style.ToolbarTheme), 0), PorterDuff.Mode.SRC_IN),
                shuffle.getColorFilter());
    }

    @Test
    public void autoPlayTrackOfTheLaunchIntentPlays() throws Exception {
        // The AutoPlayTrack extra names the row to play as soon as the screen starts, here row 2.
        Screen screen = new Screen().launch(new Intent().putExtra("AutoPlayTrack", 2));
        screen.await(() -> screen.host.service(AudioService.class).isPlaying());
        assertEquals("Live stream", screen.text(R.id.track_title));
    }

    @Test
    public void sharingTellsThePlayingTrackAndItsAddress() throws Exception {
        Screen screen = new Screen().launch(null).play(1);
        screen.pick(R.id.share);
        // The text is "Listening to ", the title, a space and the track's address.
        assertEquals("Listening to Remote sample " + SAMPLE,
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSourceThatFailsIsShownInTheTitle() throws Exception {
        // Setting that source as a data source now throws, so playing row 1 fails before it
        // starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SAMPLE), new IOException("refused"));
        Screen screen = new Screen().launch(null);
        screen.row(1).performClick();
        screen.await(() -> "Unable to play Remote sample".equals(screen.text(R.id.track_title)));
        assertTrue(screen.shows(R.id.play));

        List<MediaPlayer> players = new ArrayList<>();
        // Records each player as it is created, so the one playing row 2 can be made to fail
        // mid-playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        screen.row(2).performClick();
        screen.await(screen.host.service(AudioService.class)::isPlaying);
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        screen.await(() -> "Unable to play Live stream".equals(screen.text(R.id.track_title)));
        assertTrue(screen.host.service(AudioService.class).isStopped());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        // One-second tracks let each 1100 ms idle pass a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Screen screen = new Screen().launch(null).play(1);
        AudioService service = screen.host.service(AudioService.class);
        // With the default mode, the end of row 1 moves on to row 2, and the end of row 2, the
        // last row, stops playback.
        screen.idleFor(1100);
        screen.await(service::isPlaying);
        assertEquals("Live stream", screen.text(R.id.track_title));
        screen.idleFor(1100);
        assertTrue("stopped after the last track", service.isStopped());

        screen.pick(R.id.repeat_mode_single);
        // Repeating a single track replays row 0 at the same index.
        screen.play(0);
        screen.idleFor(1100);
        screen.await(service::isPlaying);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        screen.pick(R.id.repeat_mode_all);
        // Repeating all tracks wraps from the last row back to row 0, and playback continues.
        screen.play(2);
        screen.idleFor(1100);
        screen.await(service::isPlaying);
        assertEquals("Bundled tone", screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    }
}
