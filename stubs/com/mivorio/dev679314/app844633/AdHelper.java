package com.mivorio.dev679314.app844633;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: no ad network is asked, so the banner
 * space stays empty and there is no session to reset.
 */
public final class AdHelper {
    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout container) {
        // no ad is served
    }

    static void resetSession() {
        // no ad session is kept
    }
}
