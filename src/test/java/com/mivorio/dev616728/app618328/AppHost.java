package com.mivorio.dev616728.app618328;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it carries out the activities and services the app
 * starts, and runs posted work. It supplies no class of the app.
 */
public class AppHost {
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** One running instance of each service, as on a device. */
    public final Map<Class<?>, Service> services = new HashMap<>();

    /** Opens the launcher screen, as the device does on start. */
    public Activity start(Application application) {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return open(launch);
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no such screen: " + intent.getComponent(), e);
        }
    }

    /** Carries out what the app started since the last call; returns the newest screen. */
    public Activity deliver(Application application) {
        ShadowApplication shadow = Shadows.shadowOf(application);
        Intent intent;

        while ((intent = shadow.getNextStartedActivity()) != null) {
            open(intent);
        }

        idle();
        return current();
    }

    /**
     * Carries out the services the app started, in order, until none is left: an IntentService's
     * work runs here at once instead of on its worker thread.
     */
    @SuppressWarnings("unchecked")
    public void runServices(Application application) throws Exception {
        ShadowApplication shadow = Shadows.shadowOf(application);
        Intent intent;

        while ((intent = shadow.getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);

            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }

            if (service instanceof IntentService) {
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }

            idle();
        }
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
