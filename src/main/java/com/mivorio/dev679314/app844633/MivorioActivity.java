package com.mivorio.dev679314.app844633;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the layout comes from setContentView(), its Toolbar becomes the
 * action bar, and the hooks below let each screen say how it fits in the app.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {
        /**
         * True when one of the screen's parent classes is a screen of this app. The style names
         * the look of the asking screen; all screens here share one.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // The first parent class that the package manager knows as an activity of this app
            // decides the answer. Classes it does not know throw NameNotFoundException and are
            // skipped.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist, with the toolbar's colour and the colour of text on it;
     * -1 stands for a colour that is not known, the text colour then comes from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /**
     * Called a moment after the screen is created, so that ads do not hold up its start.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup, because findViewById finds nothing
        // until there is a layout. A screen with the toolbar enabled needs a view with id toolbar
        // in its layout.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The load runs one second after creation, on the main thread. A screen that is finishing
        // by then skips it.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and onStart. The toolbar colour comes from the theme's colorPrimary,
        // and -1 leaves the text colour to the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own items. The flag asks for
     * the menu to be left out.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // The base class's result must be true as well, and hideMenu forces false, which keeps the
        // menu from being shown.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }
}
