/*
 * End-to-end tests of the first audio screen, run through AppHost against a local MediaHost that
 * serves files from stubs/media. Each test starts from the home screen with playback stopped. It
 * then drives rows, row menus, option items and controls. Results are read from views, toasts,
 * dialogs, AudioService state, the settings provider and the content resolver.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import mediahost.MediaHost;

/**
 * The 800 dp height gives the recycler room to lay out all four rows, so getChildAt can reach
 * index 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio151594Test {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * A host per test instance also resets the local broadcast manager.
     */
    private final AppHost host = new AppHost();
    private MediaHost media;
    private Audio151594 screen;

    @Before
    public void openFromHome() throws Exception {
        // The remote tracks are read from this server, so it must be up before the screen opens.
        media = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));
        screen = (Audio151594) host.openFromHome(application, 0);
        // The fresh start autoplays the first track; it is stopped so each test starts still.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        // deliver passes the stop on to AudioService.
        host.deliver(application);
    }

    @After
    public void stopHost() {
        // Stopping after each test frees the port for the next test's start.
        media.stop();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void rowMenu(int group, int position) throws Exception {
        // The first argument is the menu action group and the second the row position.
        screen.onContextItemSelected(AppHost.rowMenuItem(group, position));
        host.deliver(application);
    }

    private void later(long millis) {
        // idleFor advances the main looper clock, running delayed work such as position updates
        // and the paused blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theScreenShowsItsTracksAndUpReturnsHome() {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Four rows are expected: Chime at 0, Bells at 1, Rain at 2 and a live stream at 3.
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Rain", ((TextView) rows.getChildAt(2).findViewById(R.id.row_title)).getText().toString());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up only records a start of Activity000; the start is not delivered.
        assertEquals(Activity000.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheServiceAndBlinkWhilePaused() throws Exception {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.getChildAt(1).performClick();
        host.deliver(application);
        // 200 ms is past the 100 ms preparation AppHost sets for every track.
        later(200);

        assertEquals("Bells", text(R.id.track_title));
        // AppHost's 30000 ms duration formats as 0:30.
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        later(1500);
        // Another 1500 ms of playback shows as 0:01, since TimeFormat truncates to whole seconds.
        assertEquals("0:01", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.deliver(application);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        later(500);
        // While paused, the current time alternates between hidden and shown every 500 ms.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        later(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Play goes on from where Pause left the track.
        screen.findViewById(R.id.play).performClick();
        host.deliver(application);
        // At least 1500 ms, the position reached before the pause.
        assertTrue(((AudioService) host.services.get(AudioService.class)).getCurrentPosition() >= 1500);
    }

    @Test
    public void shuffleAndRepeatChangeTheirIndicatorsAndPersist() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // A new screen instance has to read shuffle and repeat back, which shows they were stored
        // and not just held by the old screen.
        Activity again = host.open(new Intent(application, Audio151594.class));
        host.deliver(application);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // Shuffle is checked on the shared AudioService.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((AudioService) host.services.get(AudioService.class)).getShuffleMode());
    }

    @Test
    public void trackInfoShowsAnAssetsDialogAndTheStreamsStatus() throws Exception {
        // Group 6 at row 0 asks for Chime's info; the test expects the dialog id to be 2.
        rowMenu(6, 0);
        // Polled because the info dialog is not shown straight away.
        host.waitFor(() -> shadowOf(screen).getLastShownDialogId() == 2);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short chime.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // An asset has no stream status, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        // Robolectric prepares a dialog only when it first makes it, so the stream's goes to a new screen.
        screen = (Audio151594) host.open(new Intent(application, Audio151594.class));
        rowMenu(6, 3);
        // trackShoutcast is read straight off the screen and is filled once the stream's status
        // has come back.
        host.waitFor(() -> screen.trackShoutcast != null && !screen.trackShoutcast.isEmpty());
        // A further 100 ms lets the dialog text take the status.
        later(100);
        String status = ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.shoutcast_text)).getText().toString();
        // The status text is the assertion message, so a failure shows what was displayed.
        assertTrue(status, status.startsWith("Stream is online"));
        assertTrue(status, status.contains("Bitrate: 64 kbps"));
    }

    @Test
    public void anAssetOrARemoteTrackBecomesASoundAndALiveStreamIsRefused() throws Exception {
        // Both permissions are granted so the service can change system settings and write shared
        // storage.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Collects every RINGTONE_SET broadcast the service sends.
        Broadcasts set = new Broadcasts(application, "com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_SET");

        // Group 2 at row 0 sets Chime, an asset, as the notification sound.
        rowMenu(2, 0);
        assertEquals(1, set.received.size());

        // Rain, not kept offline, is read from its address into the media store's next entry.
        Uri chime = Uri.parse(Settings.System.getString(application.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // Rain's row is expected at the id after Chime's, so an output stream is registered for it
        // before the write happens.
        Uri stored = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(chime) + 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The service writes through openOutputStream only from Android Q on, so this capture
        // relies on the test running at Q or later.
        shadowOf(application.getContentResolver()).registerOutputStream(stored, written);
        // Group 3 at row 2 sets Rain as the alarm sound.
        rowMenu(3, 2);
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_ALARM));
        // The captured bytes must match the served file exactly.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/rain.ogg").toPath()), written.toByteArray());

        // Group 2 at row 3 tries the live stream and is refused with a toast.
        rowMenu(2, 3);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingAndGoToCurrentTrackNeedsATrack() throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // After the stop nothing is playing, so this option only shows a toast.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.deliver(application);
        later(200);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        host.deliver(application);
        // The share intent has no component, so AppHost puts it in sent instead of opening it.
        assertEquals("Listening to Chime", host.sent.get(0).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadThroughTheRowMenuShowsTheTrackOffline() throws Exception {
        // Group 12 at row 2 downloads Rain.
        rowMenu(12, 2);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        later(100);
        // After 100 ms, row 2's state label reads Offline.
        assertEquals("Offline", ((TextView) rows.getChildAt(2).findViewById(R.id.row_state)).getText().toString());
    }
}
