/*
 * Drives the playlist manager service directly through onHandleIntent and onStartCommand, and
 * checks the broadcasts it sends and the status it records. Each test starts with a placeholder
 * playlist installed as the loaded one, and tearDown clears it because that loaded playlist is
 * static and would otherwise carry into the next test. handle runs one intent, drains the main
 * looper so queued broadcasts arrive, and returns every broadcast name collected since setUp. The
 * expand tests start the media host on its default port, because the podcast track's feed is
 * fetched from there.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names start with ACTIONS, which includes the screen's Audio151626
     * segment; extra keys start with EXTRA, which does not.
     */
    private static final String ACTIONS = "com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev616728.app618328.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private Audio151626_PlaylistManager manager;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        AppHost.resetBroadcasts();
        manager = Robolectric.buildService(Audio151626_PlaylistManager.class).create().get();
        broadcasts = new Broadcasts(context, ACTIONS + "broadcast.PLAYLIST_LOADED", ACTIONS + "broadcast.PLAYLIST_NOT_LOADED",
                ACTIONS + "broadcast.PLAYLIST_EXPANDED", ACTIONS + "broadcast.PLAYLIST_SAVED", ACTIONS + "broadcast.ERROR");
        // A builder with only its name set gives a playlist with no tracks; its playlistId is what
        // the play request in the second test points at.
        Playlist.PlaylistBuilder proxy = new Playlist.PlaylistBuilder(context);
        proxy.name = "Audio151626/playlist_618328_616728_151626";
        Audio151626_PlaylistManager.setLoadedPlaylist(proxy.build());
    }

    @After
    public void tearDown() {
        Audio151626_PlaylistManager.setLoadedPlaylist(null);
    }

    /**
     * Broadcasts accumulate across calls, so the list returned holds every name since setUp and
     * not only this intent's; the tests index into it with that in mind.
     */
    private List<String> handle(Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.names();
    }

    /**
     * The expand names the four Audio151626 track arrays and asks for the result to be saved to
     * the same file that load reads, which is what lets the first test load it back.
     */
    private Intent expand() {
        return new Intent(ACTIONS + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio151626_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio151626_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio151626_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio151626_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio151626_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * maxAge is the oldest the saved file may be, in milliseconds.
     */
    private Intent load(long maxAge) {
        return new Intent(ACTIONS + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio151626_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandingThePodcastListBroadcastsItSavesItAndItLoadsBackWhileFresh() throws Exception {
        // No file has been saved yet, so the first load reports not loaded with status NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load(0)));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio151626_PlaylistManager.getStatus(manager));

        MediaHost host = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));

        try {
            // The earlier PLAYLIST_NOT_LOADED is still in the list, followed by the expand's two
            // broadcasts, expanded and then saved.
            assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand()));
        } finally {
            host.stop();
        }

        assertEquals(4, Audio151626_PlaylistManager.getLoadedPlaylist().size());
        // The feed entry has become its episodes, giving four tracks; clearing the loaded playlist
        // makes the next load come from the saved file.
        Audio151626_PlaylistManager.setLoadedPlaylist(null);
        handle(load(60000));
        // The names so far are NOT_LOADED, EXPANDED and SAVED, so index 3 is this load's answer.
        assertEquals("PLAYLIST_LOADED", broadcasts.names().get(3));
        // Index 2 is the second episode, which shows the expanded titles were saved and read back.
        assertEquals("Episode Two", Audio151626_PlaylistManager.getLoadedPlaylist().getItem(2).title);

        // A day later the saved list is stale and is not loaded.
        new File(context.getFilesDir(), "Audio151626_playlist.json").setLastModified(System.currentTimeMillis() - 86400000L - 1000);
        // The file's time was set back 86400000 ms plus 1000 ms, one second past this 86400000 ms
        // limit.
        handle(load(86400000L));
        // Index 4 is this load's broadcast, after the four before it.
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.names().get(4));
        assertEquals(PlaylistStatus.STALE, Audio151626_PlaylistManager.getStatus(manager));
    }

    @Test
    public void aPlayWaitingForThePodcastStartsItsEpisodeOnceExpanded() throws Exception {
        // The play request names track 1 of the placeholder playlist, which has no tracks yet;
        // once the expand runs, track 1 is Episode One, as the final assertion expects.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.mivorio.dev616728.app618328.extra.PLAYLIST_ID", Audio151626_PlaylistManager.getLoadedPlaylist().playlistId)
                .putExtra("com.mivorio.dev616728.app618328.extra.TRACK_INDEX", 1), 0, 1);
        MediaHost host = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));

        try {
            handle(expand());
        } finally {
            host.stop();
        }

        assertEquals("Episode One", service.getTrackTitle());
    }

    @Test
    public void aCancelDuringAnExpandEndsCancelled() throws Exception {
        // A cancel before the expand is handled ends it with one error.
        manager.onStartCommand(new Intent(ACTIONS + "action.CANCEL"), 0, 1);
        // Only ERROR is broadcast, with no NOT_LOADED, EXPANDED or SAVED before it.
        assertEquals(List.of("ERROR"), handle(expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio151626_PlaylistManager.getStatus(manager));
        // A new service instance and an emptied broadcast list keep the first half's state and
        // broadcasts out of the second half.
        manager = Robolectric.buildService(Audio151626_PlaylistManager.class).create().get();
        broadcasts.received.clear();

        // A feed host that holds the rest of its answer until the cancel has gone in.
        try (HeldHost feed = new HeldHost(MediaHost.DEFAULT_PORT, "application/rss+xml",
                Files.readAllBytes(new File("stubs/media/podcast.xml").toPath()))) {
            // The expand runs on its own thread because it blocks while the held host withholds
            // the rest of the feed.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
            worker.start();
            // Waiting on asked makes sure the feed request is under way, so the cancel arrives in
            // the middle of the download.
            assertTrue(feed.asked.await(5, TimeUnit.SECONDS));
            manager.onStartCommand(new Intent(ACTIONS + "action.CANCEL"), 0, 2);
            // Releasing the rest of the feed lets the worker finish, and join waits at most five
            // seconds for it.
            feed.released.countDown();
            worker.join(5000);
        }

        // Broadcasts sent from the worker are queued on the main looper and are only delivered
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR"), broadcasts.names());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio151626_PlaylistManager.getStatus(manager));
    }
}
