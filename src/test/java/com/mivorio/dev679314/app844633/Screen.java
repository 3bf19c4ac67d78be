package com.mivorio.dev679314.app844633;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The audio screen as a user sees it, started by the app's host. Robolectric keeps static fields
 * from one test to the next, where a fresh process would start without them, so the ones that
 * hold the app's state are cleared first: the playlist, the cache maps and the local broadcast
 * manager with the receivers of earlier tests' screens.
 */
class Screen {
    final AndroidHost host;
    ActivityController<Audio377876> controller;
    Audio377876 activity;

    Screen() {
        // Both cache map files are reset so no earlier test's entries carry over.
        for (String mapFile : new String[] {"audio_cache.dat", "Audio377876_cache.dat"})
            AudioCacheService.putCacheMap(mapFile, null);
        Audio377876_PlaylistManager.setCurrentPlaylist(null);
        // Any receiver registered before this line goes with the old instance, so listen only
        // after constructing a Screen.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        host = new AndroidHost();
    }

    /**
     * Launches the screen and waits until its list shows rows.
     */
    Screen launch(Intent extras) throws Exception {
        controller = host.launch(extras);
        activity = controller.get();
        // Rows may arrive after launch returns, so launch waits for them.
        await(() -> rows() > 0);
        return this;
    }

    /**
     * Collects the local broadcasts with these actions.
     */
    static List<Intent> listen(Context context, String... actions) {
        // A copy-on-write list lets a test iterate it while deliveries add to it.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An intent matches only if every one of its categories is in the filter. Without this, a
        // broadcast that carries the default category would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    void await(BooleanSupplier condition) {
        // Fails the test after 10 s.
        assertTrue("timed out", host.runUntil(condition, 10000));
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    int rows() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    View row(int position) {
        RecyclerView list = list();
        // Measure and layout at 480 x 2000 px make the list create its view holders. Without them,
        // findViewHolderForAdapterPosition gives null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Taps a row and waits until its track plays.
     */
    Screen play(int position) {
        row(position).performClick();
        await(() -> host.service(AudioService.class).isPlaying());
        return this;
    }

    /**
     * Runs the main loop until the condition holds, for work of other threads that ends there.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms sleep plus a main loop idle, about 5 s of sleeping.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    void idleFor(long millis) {
        // Moves the main looper clock on and runs the messages that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.runUntil(() -> true, 0);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.runUntil(() -> true, 0);
    }

    Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Picks an options menu item, or an item of one of its submenus.
     */
    void pick(int itemId) {
        menu().performIdentifierAction(itemId, 0);
        host.runUntil(() -> true, 0);
    }
}
