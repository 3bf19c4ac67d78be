/*
 * Starts the app under Robolectric through AndroidHost, launches the launcher activity with no
 * extras, and lets the host run services and the main loop until things settle. It then prints a
 * text picture of the screen that describe builds from the toolbar, the list rows, the track
 * fields and the visible controls.
 */
package com.mivorio.dev679314.app844633;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does and prints what its screen shows:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The host is built before launch so that the bound services already exist and the
        // activity's bind requests connect during setup.
        AndroidHost host = new AndroidHost();
        AppCompatActivity screen = host.<AppCompatActivity>launch(null).get();
        // settle waits until no start is pending and the main loop has been idle for over half a
        // second, giving up after fifteen seconds; the fields read below are only meaningful after
        // it.
        host.settle();
        System.out.println(describe(screen));
    }

    /**
     * The toolbar title, the rows of the list, the track title and the controls that show.
     */
    static String describe(AppCompatActivity screen) {
        StringBuilder text = new StringBuilder("== " + screen.getSupportActionBar().getTitle() + " ==\n");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            // An activated row gets " > " and any other row three spaces, so the titles line up.
            text.append(row.isActivated() ? " > " : "   ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
        }
        text.append("Track: ").append(((TextView) screen.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) screen.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) screen.findViewById(R.id.time_total)).getText()).append('\n');
        text.append("Controls:");
        // The controls are the play button's siblings; only the visible ones are listed, each by
        // its content description.
        ViewGroup controls = (ViewGroup) screen.findViewById(R.id.play).getParent();
        for (int i = 0; i < controls.getChildCount(); ++i) {
            View control = controls.getChildAt(i);
            if (control.getVisibility() == View.VISIBLE)
                text.append(" [").append(control.getContentDescription()).append(']');
        }
        return text.toString();
    }
}
