/*
 * Robolectric tests drive the podcast screen opened from home position 1 against a local media
 * host that serves files from stubs/media. Each test opens the screen, presses stop and delivers
 * pending work. The host is stopped after every test so the next one can start it again. The tests
 * check that the feed's episodes become rows and are saved for the next start, that playback
 * state, the notification and the share text name the episode, and that the row menu's info and
 * ringtone items behave for the stream and for a file.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio151626Test {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * A new AppHost per test instance keeps each test's opened screens, services and sent intents
     * apart.
     */
    private final AppHost host = new AppHost();
    private MediaHost media;
    private Audio151626 screen;

    @Before
    public void openFromHome() throws Exception {
        // The host starts before the screen opens because the screen reads the feed from it while
        // starting.
        media = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));
        screen = (Audio151626) host.openFromHome(application, 1);
        // Stop is pressed at once so each test begins from a stopped player; deliver then runs
        // what that press queued.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.deliver(application);
    }

    @After
    public void stopHost() {
        media.stop();
    }

    /**
     * findViewById returns null for an id the view lacks, so a wrong id fails here with a
     * NullPointerException rather than an assertion.
     */
    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock and runs every task due by then, so timed steps such as
     * preparing a track finish without real waiting.
     */
    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void thePodcastIsExpandedSavedAndLoadedAgainOnTheNextStart() throws Exception {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Four rows, with the first episode at position 1; position 2 holds the second episode, as
        // the reload below checks.
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Episode One", text(rows.getChildAt(1), R.id.row_title));
        // This file in the app's files directory is the saved list the second start must read.
        assertTrue(new File(application.getFilesDir(), "Audio151626_playlist.json").isFile());

        // Without the feed's host, the next start can only have its episodes from the saved list.
        media.stop();
        // Opened with a plain intent rather than from home, on the same AppHost, so its rows come
        // only from the saved file.
        Audio151626 again = (Audio151626) host.open(new Intent(application, Audio151626.class));
        host.deliver(application);
        RecyclerView loaded = again.findViewById(R.id.recycler);
        assertEquals(4, loaded.getAdapter().getItemCount());
        assertEquals("Episode Two", text(loaded.getChildAt(2), R.id.row_title));
        // The loaded list records this screen's class as its owner.
        assertEquals(Audio151626.class.getName(), Audio151626_PlaylistManager.getLoadedPlaylist().ownerClass);
    }

    @Test
    public void playAndPauseReachTheControlsAndShareNamesTheEpisode() throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // deliver hands the click's service start to the player; the 200 ms then let the track
        // prepare and start.
        host.deliver(application);
        later(200);
        assertEquals("Episode One", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The pause button shows only once playback is under way.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The episode's notification names the feed and opens this screen.
        Notification notification = shadowOf(host.services.get(AudioService.class)).getLastForegroundNotification();
        assertEquals("Sample Podcast", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Audio151626.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        host.deliver(application);
        // For a playing episode the share text is its title followed by its media address.
        assertEquals("Listening to Episode One http://localhost:8616/media/episode1.ogg",
                host.sent.get(0).getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.pause).performClick();
        host.deliver(application);
        // After pause the play button takes the pause button's place.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theStreamsInfoShowsItsStatusAndItCannotBeARingtone() throws Exception {
        // The second argument picks the row: the ringtone toast below shows row 3 is the live
        // stream, and item 6 asks for its info.
        screen.onContextItemSelected(AppHost.rowMenuItem(6, 3));
        // The info arrives later, so the test polls until the stream block has text, then lets 100
        // ms pass for the dialog to show.
        host.waitFor(() -> (screen.trackInfoShoutcast != null) && !screen.trackInfoShoutcast.isEmpty());
        later(100);
        // Dialog 2 is the info dialog; its shoutcast_text view carries the status read from the
        // stream's host.
        String status = text(shadowOf(screen).getDialogById(2).getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(status, status.contains("Maximum listeners: 32"));

        // Both permissions are granted first, so the toast that follows comes from the stream
        // check.
        shadowOf(application).grantPermissions(android.Manifest.permission.WRITE_SETTINGS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(AppHost.rowMenuItem(1, 3));
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());

        // With its host gone, the stream's info cannot be had, and a toast says so.
        media.stop();
        screen.onContextItemSelected(AppHost.rowMenuItem(6, 3));
        // Polls for the failure toast, since the read happens away from the main looper.
        host.waitFor(() -> "Unable to read the track info.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unable to read the track info.", ShadowToast.getTextOfLatestToast());

        // A file's info has no stream block.
        screen.onContextItemSelected(AppHost.rowMenuItem(6, 0));
        // Item 6 on row 0 reads a file; the title Intro marks that its info has arrived.
        host.waitFor(() -> "Intro".equals(screen.trackInfoTitle));
        // The stream block is the empty string, not null, for a file.
        assertEquals("", screen.trackInfoShoutcast);

        // Turned while getting it, the screen's progress dialog comes back before its list does.
        screen.onContextItemSelected(AppHost.rowMenuItem(6, 0));
        // recreate() rebuilds the screen as a turn would; the newest activity the host tracks is
        // the new instance, so the field is pointed at it.
        screen = (Audio151626) host.activities.get(host.activities.size() - 1).recreate().get();
        // Dialog 3, the progress dialog, is shown on the rebuilt screen while the earlier request
        // is still out.
        screen.showDialog(3);
        // The info dialog, id 2, must then follow once that request finishes.
        host.waitFor(() -> shadowOf(screen).getLastShownDialogId() == 2);
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
    }
}
