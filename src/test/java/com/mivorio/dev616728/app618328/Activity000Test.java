/*
 * Robolectric tests of the launcher and the four audio screens, driven through AppHost so that
 * started screens and services actually run. They check the home list's entries and the screen an
 * entry opens. They check that each audio screen's controls bar takes its colour from the theme's
 * colorPrimary. They also check that opening every audio screen in turn leaves the track already
 * playing in the single AudioService untouched.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    @Test
    public void homeListsTheAudioScreensAndOpensTheChosenOne() {
        Activity home = new AppHost().start(RuntimeEnvironment.getApplication());
        ListView list = home.findViewById(android.R.id.list);

        // Four entries; index 1 is expected to carry Audio151626's title.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio151626_activity_title), list.getAdapter().getItem(1));

        // The click only records the start, so the intent is read back from the shadow instead of
        // being delivered.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev616728.app618328.Audio151626", started.getComponent().getClassName());
    }

    @Test
    public void eachAudioScreenTakesItsControlsColourFromTheToolbar() throws Exception {
        // Each entry gets a fresh AppHost and a fresh app start.
        for (int entry = 0; entry < 4; entry++) {
            Activity screen = new AppHost().openFromHome(RuntimeEnvironment.getApplication(), entry);
            ColorDrawable controls = (ColorDrawable) screen.findViewById(R.id.music_controls).getBackground();
            // The cast to ColorDrawable also requires the controls background to be a plain
            // colour.
            assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary), controls.getColor());
        }
    }

    @Test
    public void aScreenOpenedAgainLeavesThePlayingTrackPlaying() throws Exception {
        AppHost host = new AppHost();
        Application application = RuntimeEnvironment.getApplication();
        Activity sounds = host.openFromHome(application, 0);
        ((RecyclerView) sounds.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.deliver(application);
        // 200 ms covers the 100 ms preparation AppHost gives every track, so playback has begun.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        for (Class<?> type : List.of(Audio151594.class, Audio151626.class, Audio151628.class, Audio151838.class)) {
            host.open(new Intent(application, type));
            host.deliver(application);
            // The service comes from the host's map, so every screen is checked against the same
            // instance.
            AudioService service = (AudioService) host.services.get(AudioService.class);
            // The screen's class name is the assertion message, naming the screen that failed.
            assertEquals(type.getSimpleName(), "Bells", service.getTrackTitle());
            assertEquals(true, service.isPlaying());
        }
    }
}
