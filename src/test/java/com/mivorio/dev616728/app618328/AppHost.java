package com.mivorio.dev616728.app618328;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves out: it carries out the activities and services the app
 * starts, and runs posted work. It supplies no class of the app.
 */
public class AppHost {
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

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

    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
