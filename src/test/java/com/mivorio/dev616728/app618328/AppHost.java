/*
 * Test helper that turns Robolectric's recorded starts into real work. Screens the app starts are
 * built and set up, started services get onStartCommand, and IntentService workers are run, with
 * one instance per service class kept in services. start must come first in a test: it registers
 * the bound services' binders, the media timings and the storage state before the launcher opens.
 * deliver and runServices then drain the shadow application's queues, and intents without a
 * component land in sent instead of being opened.
 */
package com.mivorio.dev616728.app618328;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it carries out the activities and services the app
 * starts, and runs posted work. It supplies no class of the app.
 */
public class AppHost {
    /**
     * Every screen opened, oldest first; current returns the newest.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** What the app handed to other apps, such as its share text. */
    public final List<Intent> sent = new ArrayList<>();
    /** One running instance of each service, as on a device. */
    public final Map<Class<?>, Service> services = new HashMap<>();

    public AppHost() {
        // Running this in the constructor means each test that makes its own host starts with no
        // leftover receivers.
        resetBroadcasts();
    }

    /**
     * A new LocalBroadcastManager for each test, as each app start on a device gets: its instance
     * is static, so receivers of an earlier test would otherwise hear a later one.
     */
    static void resetBroadcasts() {
        // Clears the private static field by reflection, so the next getInstance builds a fresh
        // manager; this relies on the support library's field name.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Opens the launcher screen, as the device does on start. The app's bound services are made
     * ready first, so the screens' binds get their binders, every track plays for 30 seconds after
     * 100 ms of preparing, and the device has its shared storage mounted.
     */
    public Activity start(Application application) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 100));
        // Both actions map to the same service, so a bind with either reaches it.
        bindable(application, AudioService.class, "com.mivorio.dev616728.app618328.audio.action.START",
                "com.mivorio.dev616728.app618328.audio.action.PLAY");
        bindable(application, AudioCacheService.class, "com.mivorio.dev616728.app618328.AudioCache.action.START");
        // The launch intent comes from the manifest's launcher entry and carries the component
        // that open needs.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return open(launch);
    }

    /** Starts the app and taps the home screen's entry at that index, as a user does. */
    public Activity openFromHome(Application application, int entry) throws Exception {
        android.widget.ListView home = start(application).findViewById(android.R.id.list);
        // The click only records the start; deliver opens the new screen and returns it.
        home.performItemClick(home.getChildAt(entry), entry, entry);
        return deliver(application);
    }

    /** The item a row menu hands its screen: the row's position as id, the action as group. */
    public static android.view.MenuItem rowMenuItem(int group, int position) {
        // The position is passed to the RoboMenuItem constructor as the item id.
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private void bindable(Application application, Class<? extends Service> type, String... actions) {
        // Built before any screen binds, and stored in services so that runServices reuses this
        // instance instead of building a second.
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);

        for (String action : actions) {
            Intent intent = new Intent(action, null, application, type);
            // Each action gets its own mapping to the binder that the service's onBind returned
            // for that intent.
            Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            // Only intents with a component reach here; deliver sends the others to sent.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the screen through create, start, postCreate, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            // Idling runs whatever the new screen posted while it was set up.
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no such screen: " + intent.getComponent(), e);
        }
    }

    /** Carries out the screens and services the app started since the last call; returns the newest screen. */
    public Activity deliver(Application application) throws Exception {
        ShadowApplication shadow = Shadows.shadowOf(application);
        Intent intent;
        // Services run first, so what the current screen started reaches its service before any
        // new screen opens.
        runServices(application);

        // Each opened screen may start more screens, which later passes of the loop pick up until
        // the queue is empty.
        while ((intent = shadow.getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                sent.add(intent);
            } else {
                open(intent);
            }

            // Services started by the screen just opened run before the next screen opens.
            runServices(application);
        }

        idle();
        // When nothing new started, this is the screen that was already newest.
        return current();
    }

    /**
     * Carries out the services the app started, in order, until none is left. An IntentService
     * gets its start on the main thread, then its worker runs the queued work to the end; one
     * that stops itself is destroyed, as on a device, which drops the work still queued.
     */
    @SuppressWarnings("unchecked")
    public void runServices(Application application) throws Exception {
        ShadowApplication shadow = Shadows.shadowOf(application);
        Intent intent;

        while ((intent = shadow.getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // An existing instance, such as one built in start, gets the command instead of a new
            // build.
            Service service = services.get(type);

            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }

            // Every start uses flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);

            if (service instanceof IntentService) {
                if (!Shadows.shadowOf(service).isStoppedBySelf()) {
                    // mServiceLooper is the private worker looper of IntentService, read by
                    // reflection; idling it runs the queued onHandleIntent calls.
                    Shadows.shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }

                // Checked again because the worker stops the service once its queue is done.
                if (Shadows.shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    // Removing it makes the next start of this class build a fresh instance.
                    services.remove(type);
                }
            }

            // The main looper then runs what the service posted, such as broadcasts.
            idle();
        }
    }

    public Activity current() {
        // null before any screen has been opened.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Lets work on other threads finish, delivering what it posts, until the condition holds. */
    public void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 seconds; if the condition never holds it returns
        // without failing, leaving the caller's assertions to report the miss.
        for (int i = 0; (i < 250) && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    public void idle() {
        // Runs only tasks due now; delayed tasks wait until a caller advances the clock with
        // idleFor.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
