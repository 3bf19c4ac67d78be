package com.mivorio.dev679314.app844633;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: launches the activity that the manifest's
 * launcher intent names, connects the services that it binds, hands started services their
 * intents, one running instance per service, destroys a started service that has stopped itself,
 * and runs the main loop while work on other threads finishes.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service, keyed by class name. destroyStopped removes the entry, so the
     * next start builds a fresh instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Services the screen binds. They are never destroyed here, and their action-less intents are
     * not treated as starts.
     */
    private final Set<String> bound = new HashSet<>();
    /**
     * Start ids per service name, kept when an instance is destroyed. Each start adds one: the
     * first start gets 1, the third gets 3.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();

    /**
     * The services that the screen binds run from the start, and each intent that it binds them
     * with connects to them.
     */
    public AndroidHost() {
        Intent[] binds = {new Intent("com.mivorio.dev679314.app844633.audio.action.START", null, app, AudioService.class),
                new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)};
        for (Intent bind : binds) {
            Class<? extends Service> serviceClass = serviceClass(bind);
            bound.add(serviceClass.getName());
            // The service is created before any start, and its binder is registered so that
            // bindService with this exact intent connects to it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    service(serviceClass).onBind(bind));
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Only explicit intents work here; an intent with no component fails on
            // getComponent().
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The running instance of a service, created when first needed.
     */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass.getName(), controller);
        }
        return serviceClass.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    public <T extends android.app.Activity> ActivityController<T> launch(Intent extras) throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null)
            launch.putExtras(extras);
        Class<T> activity = (Class<T>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(activity, launch).setup();
    }

    /**
     * Gives each started service its intents. Robolectric lists bind requests with the started
     * services; those carry no action and are not starts.
     */
    public void deliverStarts() {
        // A service that stopped itself while the main loop idled is destroyed before its next
        // start reaches it.
        destroyStopped();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName()))
                continue;
            Class<? extends Service> serviceClass = serviceClass(intent);
            service(serviceClass);
            // merge starts at 1 for a name not yet seen and adds 1 on each later start.
            int startId = lastStartIds.merge(serviceClass.getName(), 1, Integer::sum);
            running.get(serviceClass.getName()).withIntent(intent).startCommand(0, startId);
            // Runs after each start, so a service that stops itself in onStartCommand is gone
            // before the next intent creates it again.
            destroyStopped();
        }
    }

    /**
     * As Android does, destroys each running service that nothing binds and that has stopped
     * itself with stopSelf(), or with stopSelf(startId) given its last start id; the next start
     * creates a new instance.
     */
    private void destroyStopped() {
        // The explicit iterator lets entries be removed while looping without a
        // ConcurrentModificationException.
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            int stopId = shadow.getStopSelfId();
            if (!bound.contains(entry.getKey()) && shadow.isStoppedBySelf()
                    && (stopId == 0 || stopId == lastStartIds.getOrDefault(entry.getKey(), 0))) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }

    /**
     * Runs the main loop and delivers starts until the condition holds; false when it still does
     * not after timeoutMillis.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverStarts();
            // Runs the work that was posted to the main thread, such as handler posts from worker
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still counts. A timeout of 0 gives one pass.
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait is reported as not reached.
                return false;
            }
        }
    }

    /**
     * Runs until nothing has happened on the main loop for a while.
     */
    public void settle() {
        // An array, so that the lambda can update the time.
        final long[] quietSince = {System.currentTimeMillis()};
        runUntil(() -> {
            if (shadowOf(app).peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle())
                quietSince[0] = System.currentTimeMillis();
            // Quiet means 500 ms with no pending start and an idle main loop. The result of the 15
            // s limit is not used.
            return System.currentTimeMillis() - quietSince[0] > 500;
        }, 15000);
    }
}
