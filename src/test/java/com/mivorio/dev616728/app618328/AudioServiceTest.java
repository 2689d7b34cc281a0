/*
 * Tests the player service on its own, with no screen: setup builds it, gives it the playlist of
 * Audio151594 built from resource arrays and records its state and track broadcasts. send() hands
 * it one action intent and then runs 500 ms of main-looper time. Robolectric's media player stands
 * in for playback, with every source lasting 2000 ms after 100 ms of preparing, so those 500 ms
 * always see preparing finish before a track ends. Tests check the broadcasts and notification of
 * one play, each control's effect, and that playback stops after the last track without repeat.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev616728.app618328.";
    private final Context context = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        AppHost.resetBroadcasts();
        // The host's part: every track plays for two seconds after 100 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The owner class set here is the screen the notification is expected to open, as the
        // first test checks.
        builder.name = "Audio151594/playlist_618328_616728_151594";
        builder.ownerClass = Audio151594.class.getName();
        // Four parallel resource arrays give each track's file, title, description and type.
        service.setPlaylist(builder.fromResources(context, R.array.Audio151594_track_files,
                R.array.Audio151594_track_titles, R.array.Audio151594_track_descriptions,
                R.array.Audio151594_track_types).build());
        broadcasts = new Broadcasts(context, PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.TRACK_CHANGED");
    }

    /**
     * A trackIndex of -1 leaves out the index extra, as pause, next, previous and stop are sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);

        if (trackIndex != -1) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }

        service.onStartCommand(intent, 0, 1);
        // 500 ms passes the 100 ms of preparing but stays short of the 2000 ms a track lasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void playingATrackPreparesItThenPlaysAndBroadcastsEachState() {
        send(service.getPlayAction(), 1);

        // Preparing is announced before the track change, and Playing only after preparing ends.
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "STATE_CHANGED:Playing"), broadcasts.names());
        assertEquals("Bells", service.getNowPlayingText());
        // 2000 is the duration the media info provider gives every source.
        assertEquals(2000, service.getDuration());
        assertTrue(service.getCurrentPosition() >= 0);

        // While it plays, its notification carries the controls and opens the playlist's screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, notification.actions.length);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio151594.class.getName(), open.getComponent().getClassName());
        // The content intent is marked fromNotification, telling the screen it was opened from
        // there.
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theControlsMoveStateAndTrack() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        // Play with no index resumes the same track, still at index 0.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        send(service.getNextAction(), -1);
        // Next from Chime at index 0 gives Bells at index 1, and previous returns to Chime.
        assertEquals("Bells", service.getTrackTitle());
        send(service.getPreviousAction(), -1);
        assertEquals("Chime", service.getTrackTitle());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Once stopped, the current position is reported as -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theLastTrackEndsPlaybackWithoutRepeat() {
        send(service.getPlayAction(), 3);
        // 500 ms passed in send plus 2500 here make 3000 ms from the start, past the 100 ms of
        // preparing and 2000 ms of the track at index 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(service.isStopped());
    }
}
