/*
 * Robolectric tests of the radio screen at home position 3, whose two rows are a live stream at
 * row 0 and a short tone file at row 1. Setup opens it, presses stop and keeps the player service;
 * play() taps a row and lets 200 ms pass so the track is prepared and playing. Tests check
 * streaming playback and its share text, the stream info read while a client is listening, and
 * that repeat-one restarts the tone after it ends.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class Audio151838Test {
    private final Application application = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private MediaHost media;
    private Audio151838 screen;
    private AudioService player;

    @Before
    public void openFromHome() throws Exception {
        media = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));
        screen = (Audio151838) host.openFromHome(application, 3);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.deliver(application);
        player = (AudioService) host.services.get(AudioService.class);
    }

    @After
    public void stopHost() {
        media.stop();
    }

    /**
     * Taps the row, delivers the resulting service start to the player and advances 200 ms of
     * main-looper time.
     */
    private void play(int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.deliver(application);
        later(200);
    }

    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theLiveStreamPlaysAndIsSharedWithItsAddress() throws Exception {
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        play(0);
        // The stream row makes the player report streaming, unlike the file rows.
        assertTrue(player.isStreaming());
        assertEquals("Sample Radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        host.deliver(application);
        // For the stream the share text is its title followed by the stream's address.
        assertEquals("Listening to Sample Radio http://localhost:8616/stream", host.sent.get(0).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theStreamsInfoShowsTheHostsListenersAndSong() throws Exception {
        // Opening and reading from the stream makes the test a listener, so the host reports one
        // listener; the connection stays open until the info has arrived.
        try (InputStream listening = new URL("http://localhost:8616/stream").openStream()) {
            listening.read(new byte[1024]);
            // Item 6 on row 0 asks for the stream's info.
            screen.onContextItemSelected(AppHost.rowMenuItem(6, 0));
            host.waitFor(() -> (screen.trackInfoShoutcast != null) && !screen.trackInfoShoutcast.isEmpty());
        }

        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.contains("Listeners: 1 (1 unique)"));
        assertTrue(screen.trackInfoTitle, screen.trackInfoTitle.endsWith("radio"));
    }

    @Test
    public void repeatOneReplaysTheTrackAtItsEnd() throws Exception {
        // One tap on the repeat indicator switches the player to repeating one track.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        play(1);
        // Thirty seconds of looper time run well past the tone's end; with repeat-one the player
        // starts it again, so it is still Tone, playing and under 1000 in.
        later(30000);

        assertEquals("Tone", player.getTrackTitle());
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 1000);
    }
}
