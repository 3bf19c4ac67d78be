/*
 * Tests the audio screen right after launch: the title, the rows and the player controls, control
 * tinting from the toolbar theme, sharing, going to the current track, a row's context menu, and
 * the width that AspectRatioImageView measures. Each test launches a fresh Screen, which clears
 * the static state kept from earlier tests.
 */
package com.mivorio.dev679314.app844633;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void launchShowsTitleRowsAndControls() throws Exception {
        Screen screen = new Screen().launch(null);
        assertEquals("Audio", screen.activity.getSupportActionBar().getTitle().toString());
        // Three rows come from the sample playlist, from Bundled tone at 0 to Live stream at 2.
        assertEquals(3, screen.rows());
        assertEquals("Bundled tone", screen.rowTitle(0));
        assertEquals("Live stream", screen.rowTitle(2));
        assertEquals("No track", screen.text(R.id.track_title));
        assertTrue(screen.shows(R.id.play) && screen.shows(R.id.prev) && screen.shows(R.id.next));
        // Nothing plays yet, so pause is hidden while play shows.
        assertFalse(screen.shows(R.id.pause));
        assertNotNull(screen.activity.findViewById(R.id.contentAdLayout));
    }

    @Test
    public void controlsAreTintedFromTheToolbarTheme() throws Exception {
        Screen screen = new Screen().launch(null);
        // The play button and the track title take the ToolbarTheme text colour, and the shuffle
        // indicator takes toolbar_secondary, each as an SRC_IN filter.
        int text = ThemeUtils.getTextColor(ThemeUtils.getStyle(screen.activity, R.style.ToolbarTheme));
        int secondary = screen.activity.getResources().getColor(R.color.toolbar_secondary);
        assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN),
                ((ImageButton) screen.activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(secondary, PorterDuff.Mode.SRC_IN),
                ((ImageButton) screen.activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(text, screen.activity.<android.widget.TextView>findViewById(R.id.track_title).getCurrentTextColor());
        // The text colour must be visible and differ from the secondary one, or the two filter
        // checks could not tell the colours apart.
        assertTrue(Color.alpha(text) > 0 && text != secondary);
    }

    @Test
    public void shareTellsTheCurrentTrackElseTheAppName() throws Exception {
        Screen screen = new Screen().launch(null);
        // With no current track the share text names the app.
        screen.pick(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio Audio", share.getStringExtra(Intent.EXTRA_TEXT));

        // Next from no current track makes row 0, Bundled tone, current, and the share text names
        // it.
        screen.click(R.id.next);
        screen.pick(R.id.share);
        assertEquals("Listening to Bundled tone",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackTellsThereIsNone() throws Exception {
        Screen screen = new Screen().launch(null);
        screen.pick(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowContextMenuOffersTheTrackAndSharesIt() throws Exception {
        Screen screen = new Screen().launch(null);
        // Filling a ContextMenuBuilder through createContextMenu builds the same menu a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.activity);
        screen.row(1).createContextMenu(menu);
        assertEquals("Remote sample", menu.getHeaderTitle().toString());
        String[] expected = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(expected.length, menu.size());
        for (int i = 0; i < expected.length; ++i)
            assertEquals(expected[i], menu.getItem(i).getTitle().toString());

        // Item 4 is Share, whose text adds the track's URL to its title.
        screen.activity.onContextItemSelected(menu.getItem(4));
        assertEquals("Listening to Remote sample http://localhost:8377/audio/sample.ogg",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aspectRatioImageViewWithNoSuchAncestorKeepsItsWidth() throws Exception {
        Screen screen = new Screen().launch(null);
        // parentId names the recycler, which is not an ancestor of this image, since it is added
        // under contentAdLayout.
        AspectRatioImageView image = new AspectRatioImageView(screen.activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) screen.activity.findViewById(R.id.contentAdLayout)).addView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // The exact 200 px width spec is kept as measured.
        assertEquals(200, image.getMeasuredWidth());
    }
}
