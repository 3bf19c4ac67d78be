package com.mivorio.dev679314.app844633;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for the helpers that are called
 * without one (NetworkState, AudioCacheMap).
 */
public class MivorioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created. Until it has run,
        // getContext() returns null.
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
