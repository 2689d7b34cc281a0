/*
 * Robolectric tests of the screen at home position 2, a three-track playlist served by the local
 * media host. Setup opens the screen, presses stop, delivers the queued work and keeps the player
 * service the start bound. Tests check that a tapped row plays and its title reaches the controls,
 * that a track downloaded for offline use plays and is labelled Offline until its file is deleted,
 * and that a remote track's info and the stopped share text name the right track. The cache map
 * for Audio151628_cache.dat is dropped after each test so a download does not carry over.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.io.File;
import java.time.Duration;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio151628Test {
    /**
     * The rain track's address on the local host; the cache keys its item and kept file by it.
     */
    private static final String RAIN = "http://localhost:8616/media/rain.ogg";
    private final Application application = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private MediaHost media;
    private Audio151628 screen;
    private AudioService player;

    @Before
    public void openFromHome() throws Exception {
        media = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));
        screen = (Audio151628) host.openFromHome(application, 2);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.deliver(application);
        // Kept so tests can read the track and playing state straight from the service.
        player = (AudioService) host.services.get(AudioService.class);
    }

    @After
    public void stopHost() {
        media.stop();
        // Passing null drops the in-memory map held under this file name, so the next test starts
        // with no kept tracks.
        AudioCacheService.putCache("Audio151628_cache.dat", null);
    }

    /**
     * Reads the state label of the row at the given position; it is empty again once a kept track
     * is deleted, as checked below.
     */
    private String rowState(int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        return ((TextView) rows.getChildAt(position).findViewById(R.id.row_state)).getText().toString();
    }

    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aTappedRowPlaysAndItsStateReachesTheControls() throws Exception {
        // Three rows; row 2 is the track titled Waves.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.deliver(application);
        later(200);

        assertEquals("Waves", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aTrackDownloadedToPlayOfflinePlaysFromItsFileUntilDeleted() throws Exception {
        // Item 11 on row 1 keeps the rain track for offline use and plays it; 200 ms of looper
        // time let both settle.
        screen.onContextItemSelected(AppHost.rowMenuItem(11, 1));
        host.deliver(application);
        later(200);

        // A new AudioCacheMap gives the same path for the address as the service used, so the test
        // finds the kept file on its own.
        File kept = new File(new AudioCacheMap(null).getPath(RAIN));
        assertTrue(kept.isFile());
        assertEquals("Offline", rowState(1));
        assertEquals("Rain", player.getTrackTitle());
        assertTrue(player.isPlaying());

        // Item 19 deletes the kept file; both the deletion and the row's relabel land later, so
        // the test waits until both are seen.
        screen.onContextItemSelected(AppHost.rowMenuItem(19, 1));
        host.waitFor(() -> !kept.exists() && rowState(1).isEmpty());
        assertFalse(kept.exists());
        assertEquals("", rowState(1));
    }

    @Test
    public void aRemoteTracksInfoShowsItsTitleAndShareNamesTheCurrentTrack() throws Exception {
        // Item 6 on row 2 asks for the info of Waves, a remote file; dialog 2 shows it.
        screen.onContextItemSelected(AppHost.rowMenuItem(6, 2));
        host.waitFor(() -> shadowOf(screen).getLastShownDialogId() == 2);
        later(100);
        View info = shadowOf(screen).getDialogById(2).getWindow().getDecorView();
        assertEquals("Waves", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Waves to keep offline.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // A file has no stream block, so this is the empty string.
        assertEquals("", screen.trackInfoShoutcast);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        host.deliver(application);
        // Stopped, the share names the playlist's current track, the one the start played.
        assertEquals("Listening to Birds", host.sent.get(0).getStringExtra(Intent.EXTRA_TEXT));
    }
}
