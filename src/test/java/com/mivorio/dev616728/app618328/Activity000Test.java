package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    @Test
    public void homeListsTheAudioScreensAndOpensTheChosenOne() {
        Activity home = new AppHost().start(RuntimeEnvironment.getApplication());
        ListView list = home.findViewById(android.R.id.list);

        assertEquals(4, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio151626_activity_title), list.getAdapter().getItem(1));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev616728.app618328.Audio151626", started.getComponent().getClassName());
    }

    @Test
    public void eachAudioScreenTakesItsControlsColourFromTheToolbar() throws Exception {
        for (int entry = 0; entry < 4; entry++) {
            Activity screen = new AppHost().openFromHome(RuntimeEnvironment.getApplication(), entry);
            ColorDrawable controls = (ColorDrawable) screen.findViewById(R.id.music_controls).getBackground();
            assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary), controls.getColor());
        }
    }
}
